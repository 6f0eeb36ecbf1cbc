/*
 * Toggles autorun from the tray. It reads the current setting, asks a yes/no question worded for
 * the opposite state, and on Yes passes the inverted value to guiCreator.updateAutorun.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;

public class AutorunListener extends BaseTrayListener {

	public AutorunListener(GUICreator guiCreator) {
		super(guiCreator);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		boolean nowAutorun = AgentSettings.isAutorun();
		int choose = JOptionPane.showConfirmDialog(
				null,
				nowAutorun ? "Отключить автозапуск?" : "Включить автозапуск?",
				Constants.AGENT_READABLE_NAME,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		// Pressing No or closing the dialog (CLOSED_OPTION) leaves the setting unchanged.
		if (choose == JOptionPane.YES_OPTION) {
			guiCreator.updateAutorun(!nowAutorun);
		}
	}

}
