/*
 * Base for the agent's Swing button actions. Each subclass passes one of the label constants and a
 * GUICreator to the constructor, which stores the label as the action name. The subclass then uses
 * guiCreator and the inherited hubServerBridge in its actionPerformed.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.hub.HubServerBridge;

public abstract class BaseButtonListener extends AbstractAction {
	protected static final Logger LOG = LoggerFactory.getLogger(BaseButtonListener.class);

	/**
	 * These labels are passed to super(name), so they become the captions shown on the buttons
	 * that use these actions.
	 */
	static final String SEND_LOGS = "Отправить лог в службу поддержки";
	static final String CLOSE = "Закрыть";

	static final String CANCEL = "Отмена";
	static final String REFRESH = "Обновить";
	static final String DISCONNECT = "Отключить";
	static final String CONNECT = "Подключить";

	static final String PIN_COUNT_ERROR = "Код состоит из 5 цифр.";

	protected GUICreator guiCreator;

	/**
	 * Each listener fetches this bean from the application context once, while it is being
	 * constructed.
	 */
	final HubServerBridge hubServerBridge = ApplicationContextProvider
			.getBean(HubServerBridge.class);

	BaseButtonListener(String name, GUICreator guiCreator) {
		super(name);
		this.guiCreator = guiCreator;
	}

}
