package ru.cynelin.agent.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.Stubs;

public class AboutFrameTest {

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

    @Test
    void aboutShowsRegisterData() throws Exception {
        GUICreator gui = Stubs.context().getBean(GUICreator.class);
        gui.createAboutFrame();

        assertTrue(Stubs.waitFor(() -> texts(gui.getFrame()).contains("1.2")), () -> texts(gui.getFrame()).toString());
        List<String> texts = texts(gui.getFrame());
        assertTrue(texts.contains(AgentServiceVersion.VERSION.toString()), texts::toString);
        assertTrue(texts.contains("665.4.12"), texts::toString);
        assertTrue(texts.contains("0491000085"), texts::toString);
        assertTrue(texts.contains("Просмотр"), texts::toString);
        assertTrue(texts.contains("COM-порт (порт кассы COM11)"), texts::toString);
        gui.getFrame().dispose();
    }
}
