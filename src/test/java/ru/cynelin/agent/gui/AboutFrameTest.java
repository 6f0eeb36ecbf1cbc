package ru.cynelin.agent.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.cynelin.agent.gui.Components.texts;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.Stubs;

class AboutFrameTest {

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
