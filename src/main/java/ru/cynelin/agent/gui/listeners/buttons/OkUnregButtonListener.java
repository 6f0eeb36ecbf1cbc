/*
 * Disconnects the agent when Disconnect is pressed by calling hubServerBridge.unregister. A
 * failure is shown in an error dialog and reported through kabinetUnregistrationError as
 * FR_UNCONNECTED_ERROR + ": " + the cause. The frame is hidden afterwards whether or not
 * unregister succeeded.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик кнопки "Отключить": отключение агента от «Кабинета Дримкас»
 */
public class OkUnregButtonListener extends BaseButtonListener{
    private static final Logger LOG = LoggerFactory.getLogger(OkUnregButtonListener.class);
    private static final String FR_UNCONNECTED_ERROR = "Ошибка отключения от «Кабинета Дримкас»";

    public OkUnregButtonListener(GUICreator guiCreator){
        super(DISCONNECT,guiCreator);
    }

    @Override
	public void actionPerformed(ActionEvent event) {
		try {
			LOG.info("Press unregister button");
            hubServerBridge.unregister();
		} catch (Exception e) {
			// With a null parent, the dialog is not tied to the agent's frame and Swing positions
			// it using its default frame.
			JOptionPane.showMessageDialog(
                    null,
                    e.getMessage(),
                    FR_UNCONNECTED_ERROR,
                    JOptionPane.ERROR_MESSAGE);
            guiCreator.kabinetUnregistrationError(FR_UNCONNECTED_ERROR + ": " + e.getMessage());
			LOG.error("OkUnregButtonListener error {}", e.getMessage());
        } finally {
			guiCreator.getFrame().setVisible(false);
		}
	}

}
