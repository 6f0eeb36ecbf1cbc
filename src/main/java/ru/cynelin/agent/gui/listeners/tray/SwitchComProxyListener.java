/*
 * Toggles the COM proxy from the tray by running guiCreator.switchComProxyState on a new cached
 * thread pool, so the click returns at once.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;
import java.util.concurrent.Executors;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик меню переключения состояния COM-прокси
 */
public class SwitchComProxyListener extends BaseTrayListener{

	public SwitchComProxyListener(GUICreator guiCreator){
		super(guiCreator);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		LOG.info("Check updates button pressed");
		Executors.newCachedThreadPool().execute(guiCreator::switchComProxyState);
	}

}
