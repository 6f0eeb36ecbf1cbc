/*
 * Registers the agent when Connect is pressed. It reads the pin, requires exactly 5 characters and
 * passes the pin to hubServerBridge.register. Any exception, including a failed length check, is
 * shown in an error dialog and reported through kabinetRegistrationError, and the frame is hidden
 * in every case.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик кнопки "Подключить" формы регистрации агента
 */
public class OkRegButtonListener extends BaseButtonListener{
    private static final Logger LOG = LoggerFactory.getLogger(OkRegButtonListener.class);
    private static final String ERROR_REGISTER_FR = "Ошибка регистрации в «Кабинете Дримкас»";

    public OkRegButtonListener(GUICreator guiCreator){
        super(CONNECT,guiCreator);
    }

    @Override
	public void actionPerformed(ActionEvent event) {
		try {
			guiCreator.setEnabled(false);
			LOG.info("Press register button");

			String pin = guiCreator.getPinText();
			// Only the length is checked here. For example, "1234" throws with PIN_COUNT_ERROR as
			// its message, so the report becomes ERROR_REGISTER_FR + ": " + PIN_COUNT_ERROR.
			if (pin.length() != 5) {
				throw new Exception(PIN_COUNT_ERROR);
			}
			// The call runs synchronously on the thread that delivered the action event.
			hubServerBridge.register(pin);
			LOG.debug("Post CashInfoReport");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
                    guiCreator.getFrame(),
                    e.getMessage(),
                    ERROR_REGISTER_FR,
                    JOptionPane.ERROR_MESSAGE);
            guiCreator.kabinetRegistrationError(ERROR_REGISTER_FR + ": " + e.getMessage());
			LOG.error("OkRegButtonListener error {}", e.getMessage());
        } finally {
			guiCreator.getFrame().setVisible(false);
		}
	}

}
