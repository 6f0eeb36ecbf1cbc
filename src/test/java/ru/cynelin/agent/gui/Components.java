package ru.cynelin.agent.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/** What the tests read and press in the agent's windows, looked up through the component tree. */
public final class Components {

    private Components() {
    }

    public static List<String> texts(Component component) {
        List<String> result = new ArrayList<>();
        if (component instanceof JTextComponent) result.add(((JTextComponent) component).getText());
        if (component instanceof JLabel) result.add(((JLabel) component).getText());
        if (component instanceof AbstractButton) result.add(((AbstractButton) component).getText());
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) result.addAll(texts(child));
        }
        return result;
    }

    /** The tray's Kabinet submenu. */
    public static Menu kabinetMenu(PopupMenu popup) {
        for (int i = 0; i < popup.getItemCount(); i++) {
            if (popup.getItem(i) instanceof Menu) return (Menu) popup.getItem(i);
        }
        throw new AssertionError("no Kabinet menu");
    }

    public static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) return type.cast(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static AbstractButton button(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
            if (found != null) return found;
        }
        return null;
    }
}
