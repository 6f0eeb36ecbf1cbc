/*
 * Handles the Cancel button: it logs the press and hides the frame that GUICreator returns. The
 * frame is only made invisible, not disposed.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик кнопки "Отмена": скрывает текущую форму
 */
public class CancelButtonListener extends BaseButtonListener{
    private static final Logger LOG = LoggerFactory.getLogger(CloseButtonListener.class);

    public CancelButtonListener(GUICreator guiCreator){
        // CANCEL becomes the button caption.
        super(CANCEL,guiCreator);
    }

    @Override
	public void actionPerformed(ActionEvent e) {
		LOG.info("Press cancel button");
        guiCreator.getFrame().setVisible(false);
	}

}
