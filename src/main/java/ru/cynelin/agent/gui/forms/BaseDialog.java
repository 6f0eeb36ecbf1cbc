/*
 * Dialog base that loads a TrueType icon font from the classpath at 18 points, which subclasses
 * use through getIconFont.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Component;
import java.awt.Font;
import java.io.InputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * <p>
 * Базовый компонент для отрисовки диалогов
 * </p>
 */
public class BaseDialog extends JDialog {

    private Font iconFont;

    public BaseDialog(Component parent) {

        try (InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream("fonts/materialdesignicons-webfont.ttf")) {
            // A missing resource leaves iconFont null without any message; a load error is shown
            // in an error box and also leaves it null.
            if (stream != null) {
                iconFont = Font.createFont(Font.TRUETYPE_FONT, stream).deriveFont(18f);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
        }
    }

    public Font getIconFont() {
        return iconFont;
    }
}
