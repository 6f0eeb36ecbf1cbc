/*
 * Main-window base that ties the frame's lifetime to the GUICreator popup: the popup is disabled
 * while the frame exists and is shown, and enabled again when the frame is hidden or disposed. It
 * also provides shared fonts, no-op getPin and setError defaults that subclasses replace, and
 * recursive enabling of every control.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

/**
 * <p>
 * Базовый компонент для отрисовки главных окон приложения
 * Содержит общие ресурсы
 * </p>
 */
public class BaseFrame extends JFrame {

    final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Label font of the current look and feel; HEADER_FONT and SwingUtils.VALUE_FONT are derived
     * from it.
     */
    static final Font DEFAULT_FONT = UIManager.getDefaults().getFont("Label.font");
    static final Font HEADER_FONT = new Font(DEFAULT_FONT.getName(), Font.BOLD, 14);

    private final GUICreator guiCreator;

    public BaseFrame(GUICreator guiCreator) {
        this.guiCreator = guiCreator;

        getGuiCreator().setPopupEnabled(false);

        setIconImage(guiCreator.getApplicationIcon());

        setTitle(guiCreator.getApplicationTitle());

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }

    public GUICreator getGuiCreator() {
        return guiCreator;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        guiCreator.setPopupEnabled(!visible);
    }

    @Override
    public void dispose() {
        super.dispose();
        guiCreator.setPopupEnabled(true);
    }

    public String getPin() {
        return null;
    }

    @SuppressWarnings("EmptyMethod")
    public void setError(String errorMessage) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setControlsEnabled(getContentPane(), enabled);
    }

    /**
     * Every JComponent is a Container, so most components take the first branch, which also walks
     * their children depth-first.
     */
    private void setControlsEnabled(Component component, boolean enabled) {
        if (component instanceof Container) {
            Container container = (Container) component;
            container.setEnabled(enabled);
            Stream.of(container.getComponents()).forEach(c -> setControlsEnabled(c, enabled));

        } else {
            component.setEnabled(enabled);
        }
    }

}
