/*
 * Window for entering a code typed into five one-column fields that pass focus among themselves.
 * getPin joins the fields' text in order, and setError clears them all and shows a message in red
 * under the buttons. The OK and Cancel actions come from listener classes built with the same
 * GUICreator. The frame lays itself out, centers itself on screen and shows itself at the end of
 * the constructor, which disables the GUICreator popup through BaseFrame.setVisible.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.LimitDigitalTextField;
import ru.cynelin.agent.gui.listeners.buttons.CancelButtonListener;
import ru.cynelin.agent.gui.listeners.buttons.OkRegButtonListener;

    /**
     * <p>
     * Форма ввода пинкода агента
     * </p>
     */
    public class RegisterFrame extends BaseFrame {

        private static final String PIN_CODE = "Код:";
        private static final String INPUT_PASS_LABEL = "Введите код из «Кабинета Дримкас»";
        /**
         * Shows the message passed to setError; it is empty until then.
         */
        private final JLabel labelResult;
        private final LimitDigitalTextField pinTextField1;
        private final LimitDigitalTextField pinTextField2;
        private final LimitDigitalTextField pinTextField3;
        private final LimitDigitalTextField pinTextField4;
        private final LimitDigitalTextField pinTextField5;


        /**
         * Joins the five fields in order, so an empty field is simply skipped: entering 1,
         * nothing, 3, 4, 5 yields "1345".
         */
        public String getPin() {
            return pinTextField1.getText() + pinTextField2.getText() + pinTextField3.getText() + pinTextField4.getText() + pinTextField5.getText();
        }

        /**
         * Clearing every field means the next attempt starts from empty boxes; the message stays
         * until setError is called again.
         */
        public void setError(String errorMessage) {
            pinTextField1.setText("");
            pinTextField2.setText("");
            pinTextField3.setText("");
            pinTextField4.setText("");
            pinTextField5.setText("");
            labelResult.setText(errorMessage);
        }

        public RegisterFrame(GUICreator guiCreator) {
            super(guiCreator);
            setMinimumSize(new Dimension(300, 60));

            GridBagConstraints gridBagConstraints = new GridBagConstraints();

            JPanel parentPanel = new JPanel();

            JPanel codePanel = new JPanel();
            JPanel flowPanel = new JPanel();
            flowPanel.setLayout(new GridBagLayout());
            parentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
            // Three equal rows: the label with the code fields, the Cancel and OK buttons, and the
            // error label.
            parentPanel.setLayout(new GridLayout(3, 1, 10, 10));
            codePanel.setLayout(new GridBagLayout());

            final JButton buttonRegOk = new JButton(new OkRegButtonListener(guiCreator));
            final JButton buttonRegCancel = new JButton(new CancelButtonListener(guiCreator));
            // Cancel cannot take focus, so focus traversal skips it.
            buttonRegCancel.setFocusable(false);
            final JLabel labelPin = new JLabel(PIN_CODE, SwingConstants.CENTER);
            labelResult = new JLabel("", SwingConstants.CENTER);
            labelResult.setForeground(Color.RED);
            final JLabel labelInputPass = new JLabel(INPUT_PASS_LABEL, SwingConstants.CENTER);

            labelInputPass.setFont(HEADER_FONT);

            pinTextField1 = new LimitDigitalTextField(1);
            pinTextField2 = new LimitDigitalTextField(1);
            pinTextField3 = new LimitDigitalTextField(1);
            pinTextField4 = new LimitDigitalTextField(1);
            pinTextField5 = new LimitDigitalTextField(1);
            pinTextField1.requestFocusInWindow();

            // The five fields share one constraints object, and only gridx changes between adds,
            // placing them in row 0, columns 0 to 4; GridBagLayout copies the values on each add.
            gridBagConstraints.fill = GridBagConstraints.NONE;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weightx = 0.9;
            codePanel.add(pinTextField1, gridBagConstraints);
            gridBagConstraints.gridx = 1;
            codePanel.add(pinTextField2, gridBagConstraints);
            gridBagConstraints.gridx = 2;
            codePanel.add(pinTextField3, gridBagConstraints);
            gridBagConstraints.gridx = 3;
            codePanel.add(pinTextField4, gridBagConstraints);
            gridBagConstraints.gridx = 4;
            codePanel.add(pinTextField5, gridBagConstraints);

            // Pressing Enter in the frame triggers OK.
            getRootPane().setDefaultButton(buttonRegOk);

            // Two equal cells: the code label on the left and the five fields on the right.
            JPanel pinPanel = new JPanel(new GridLayout(1, 2, 10, 10));
            pinPanel.add(labelPin);
            pinPanel.add(codePanel);
            parentPanel.add(pinPanel);

            JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 10, 10));
            buttonsPanel.add(buttonRegCancel);
            buttonsPanel.add(buttonRegOk);
            parentPanel.add(buttonsPanel);
            parentPanel.add(labelResult);

            // The constraints are reset for flowPanel; ipady 30 adds height to the header row
            // only and is cleared for the next row.
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 0.0;
            gridBagConstraints.ipady = 30;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            flowPanel.add(labelInputPass, gridBagConstraints);

            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.ipady = 0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.weightx = 1;
            flowPanel.add(parentPanel, gridBagConstraints);

            setContentPane(flowPanel);

            // pack runs before setLocationRelativeTo(null) so that the final size is centered on
            // the screen; resizing is then turned off to keep the packed layout.
            pack();
            setLocationRelativeTo(null);
            setResizable(false);
            setVisible(true);
        }
    }
