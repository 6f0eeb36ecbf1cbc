/*
 * Tray menu action that runs guiCreator.createUpdatesFrame on a new cached thread pool, so
 * building the updates frame does not hold up the click.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;
import java.util.concurrent.Executors;

import ru.cynelin.agent.gui.GUICreator;

public class UpdatesListener extends BaseTrayListener {

    public UpdatesListener(GUICreator guiCreator){
        super(guiCreator);
    }

	@Override
	public void actionPerformed(ActionEvent e) {
        LOG.info("Check updates button pressed");
        Executors.newCachedThreadPool().execute(guiCreator::createUpdatesFrame);
	}

}
