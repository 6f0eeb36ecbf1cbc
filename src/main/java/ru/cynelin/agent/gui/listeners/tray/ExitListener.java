/*
 * Shuts the agent down from the tray after a warning dialog. On confirmation it removes the tray
 * icon and ends the JVM with status 0.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.SystemTray;
import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик меню выключения агента
 */
public class ExitListener extends BaseTrayListener{
    private static String[] options = {"Выключить", "Отмена"};

    public ExitListener(GUICreator guiCreator){
        super(guiCreator);
    }

	@Override
	public void actionPerformed(ActionEvent e) {
        LOG.info("Exit button pressed");

		// Because custom options are given, the dialog returns the index of the pressed button.
		// Focus starts on options[1], the cancel label.
		int option = JOptionPane.showOptionDialog(
				null,
				"Вы уверены, что хотите выключить Дримкас Агент? Если Дримкас Агент будет выключен,\n" +
						"Вы не сможете получать обновления и работать с «Кабинетом Дримкас»",
				guiCreator.getApplicationTitle(),
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[1]);

		// Index 0 is the shutdown label and equals YES_OPTION, so it exits. Cancel returns 1 and
		// closing the dialog returns -1; both do nothing.
		if (option == JOptionPane.YES_OPTION){
            LOG.info("Exit confirmed");
            SystemTray.getSystemTray().remove(guiCreator.getTrayIcon());
            System.exit(0);
        }
	}

}
