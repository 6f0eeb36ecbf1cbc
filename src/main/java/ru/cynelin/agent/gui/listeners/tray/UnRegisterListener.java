/*
 * Tray menu action that logs the press and opens the disconnect form by calling
 * guiCreator.createUnRegFrame on the calling thread.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик меню отключения от «Кабинета Дримкас»
 */
public class UnRegisterListener extends BaseTrayListener {

    public UnRegisterListener(GUICreator guiCreator){
        super(guiCreator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LOG.info("Unregister button pressed");
        guiCreator.createUnRegFrame();
    }

}
