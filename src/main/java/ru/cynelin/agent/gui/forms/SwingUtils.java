/*
 * Shared font, colour and GridBagLayout constraint presets for the forms, such as the name, date
 * and icon columns of a license row.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;

public class SwingUtils {

    /**
     * Bold form of BaseFrame.DEFAULT_FONT, so loading this class also initializes BaseFrame's
     * static fonts.
     */
    static final Font VALUE_FONT = BaseFrame.DEFAULT_FONT.deriveFont(Font.BOLD);

    static final Color WARN_COLOR = new Color(235, 160, 10);

    public enum Type{
        TITLE, VALUE, ICO
    }

    /**
     * Each call builds a new constraints object, so callers can change it without affecting
     * others. TITLE sits in column 0, unstretched, with 10 pixels of padding. VALUE and ICO, in
     * columns 1 and 2, fill horizontally and share the spare width and height with a weight of 1.0
     * each.
     */
    public static GridBagConstraints createConstraints(Type type){
        GridBagConstraints result = new GridBagConstraints();

        switch (type){
            case TITLE:
                result.anchor = GridBagConstraints.WEST;
                result.fill = GridBagConstraints.NONE;
                result.gridwidth = 1;
                result.gridx = 0;
                result.ipadx = 10;
                result.ipady = 10;
                result.weightx = 0.0;
                result.weighty = 0.0;
                break;

            case VALUE:
                result.anchor = GridBagConstraints.WEST;
                result.fill = GridBagConstraints.HORIZONTAL;
                result.gridwidth = GridBagConstraints.RELATIVE;
                result.gridx = 1;
                result.ipadx = 0;
                result.ipady = 0;
                result.weightx = 1.0;
                result.weighty = 1.0;
                break;

            case ICO:
                result.anchor = GridBagConstraints.WEST;
                result.fill = GridBagConstraints.HORIZONTAL;
                result.gridwidth = GridBagConstraints.RELATIVE;
                result.gridx = 2;
                result.ipadx = 0;
                result.ipady = 0;
                result.weightx = 1.0;
                result.weighty = 1.0;
                break;
        }
        // Common to every type: one row high, with the row chosen relative to earlier components
        // rather than by index.
        result.gridheight = 1;
        result.gridy = GridBagConstraints.RELATIVE;
        return result;
    }


}
