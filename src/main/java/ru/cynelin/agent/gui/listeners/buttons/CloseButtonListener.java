/*
 * Handles the Close button: it logs the press and hides the frame that GUICreator returns. The
 * frame is only made invisible, not disposed.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.gui.GUICreator;

/**
 * Обработчик кнопки "Закрыть": скрывает текущую форму
 */
public class CloseButtonListener extends BaseButtonListener{
    private static final Logger LOG = LoggerFactory.getLogger(CloseButtonListener.class);

    public CloseButtonListener(GUICreator guiCreator){
        // CLOSE becomes the button caption.
        super(CLOSE,guiCreator);
    }

    @Override
	public void actionPerformed(ActionEvent e) {
		LOG.info("Press close button");
        guiCreator.getFrame().setVisible(false);
	}

}
