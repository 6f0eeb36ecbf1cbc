/*
 * A titled border whose title and line switch between black and red on request, with the line
 * drawn translucent in both states.
 */
package ru.cynelin.agent.gui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * <p>
 *      Компонент для отрисовки TitledBorder, который по запросу раскрашивается красным, при возникновении
 * ошибки ввода
 * </p>
 */
public class JTitledBorder extends TitledBorder {

    private static final Color DEFAULT_COLOR = new Color(0, 0, 0, 50);
    private static final Color ALERT_COLOR = new Color(255, 0, 0, 50);

    /**
     * Component to revalidate and repaint in repaint(). It is null with the one-argument
     * constructor, which makes repaint() do nothing.
     */
    private final Component component;

    public JTitledBorder(String title){
        this(null, title);
    }

    public JTitledBorder(Component component, String title){
        super(new LineBorder(DEFAULT_COLOR), title);
        this.component = component;
    }

    public void setAlert(boolean alert){
        setTitleColor(alert ? Color.red : Color.black);
        setBorder(new LineBorder(alert ? ALERT_COLOR : DEFAULT_COLOR));
    }

    public void repaint() {
        if (component != null){
            component.revalidate();
            component.repaint();
        }
    }

}
