/*
 * Tray menu action that logs the press and has guiCreator build the About frame on the calling
 * thread.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import ru.cynelin.agent.gui.GUICreator;

public class AboutListener extends BaseTrayListener{

    public AboutListener(GUICreator guiCreator){
        super(guiCreator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LOG.info("About button pressed");
        guiCreator.createAboutFrame();
    }

}
