/*
 * Tray menu action that logs the press and opens the registration form by calling
 * guiCreator.createRegFrame on the calling thread.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик меню подключения к «Кабинету Дримкас»
 */
public class RegisterTrayListener extends BaseTrayListener{

    public RegisterTrayListener(GUICreator guiCreator){
        super(guiCreator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LOG.info("Register button pressed");
        guiCreator.createRegFrame();
    }

}
