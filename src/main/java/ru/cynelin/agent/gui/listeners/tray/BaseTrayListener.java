/*
 * Base for tray menu listeners, giving them the GUICreator they act on.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

public abstract class BaseTrayListener implements ActionListener {
	/**
	 * The logger is named after the runtime subclass, so each listener logs under its own class
	 * name.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

	protected GUICreator guiCreator;

	public BaseTrayListener(GUICreator guiCreator){
		this.guiCreator = guiCreator;
	}

}
