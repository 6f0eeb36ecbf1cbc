/*
 * Builds and immediately shows a fixed-size, non-resizable window with a confirmation question
 * about disconnecting the device from the management service, a confirm button and a cancel
 * button. Both buttons take their label and click handling from listener objects built with the
 * same GUICreator, so this class only lays out the window.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.listeners.buttons.CancelButtonListener;
import ru.cynelin.agent.gui.listeners.buttons.OkUnregButtonListener;

public class UnregisterFrame extends BaseFrame {
    private static final String UNREGISTER_TEXT = "Вы уверены, что хотите отключить ККТ от «Кабинета Дримкас»?\n" +
            "Вы потеряете возможность управлять ККТ\n" +
            "через «Кабинет Дримкас»";

    public UnregisterFrame(final GUICreator guiCreator) {
        super(guiCreator);

        setPreferredSize(new Dimension(400, 135));
        final JPanel contentPane = new JPanel();

        // Two equal rows: the question text on top and the button row below, each taking half of
        // the content height.
        contentPane.setLayout(new GridLayout(2, 1, 1, 1));
        contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        // The text area is made to look like a wrapping label: it is transparent, read-only and
        // wraps at word boundaries to fit the 400-pixel width.
        final JTextArea title = new JTextArea(UNREGISTER_TEXT);

        title.setFont(DEFAULT_FONT);
        title.setOpaque(false);
        title.setWrapStyleWord(true);
        title.setLineWrap(true);
        title.setEditable(false);

        contentPane.add(title);

        final JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 0, 0, 0));
        // Buttons are right-aligned with 10 pixels between them.
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));

        // The button takes its caption and its click handler from the action object.
        final JButton okButton = new JButton(new OkUnregButtonListener(guiCreator));
        okButton.setPreferredSize(new Dimension(100, 25));
        panel.add(okButton);

        final JButton cancelButton = new JButton(new CancelButtonListener(guiCreator));
        cancelButton.setPreferredSize(new Dimension(100, 25));
        cancelButton.requestFocusInWindow();
        panel.add(cancelButton);

        // Pressing Enter triggers Cancel, not the unregister action.
        getRootPane().setDefaultButton(cancelButton);

        contentPane.add(panel);

        setContentPane(contentPane);
        // Packing comes before centring so that setLocationRelativeTo(null) centres the final size
        // on the screen.
        pack();

        setLocationRelativeTo(null);
        setResizable(false);
        // The constructor shows the window itself, so creating an instance is enough to display
        // it.
        setVisible(true);
    }
}
