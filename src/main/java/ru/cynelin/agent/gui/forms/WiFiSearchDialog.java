/*
 * Looks up Wi-Fi printers and, when several are found, lets the user choose one in a modal dialog.
 * The static show method runs the lookup behind a spinner and builds a dialog only for two or more
 * results. The dialog preselects the printer whose factory number matches the given one and
 * records the choice in result when a button is pressed. Because the dialog is modal, setVisible
 * blocks until the dialog is disposed, so show reads result only after the user has finished.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.fiscalprinter.connector.wifi.VikiPrintInfo;
import ru.cynelin.agent.fiscalprinter.connector.wifi.VikiPrintWiFiResolver;
import ru.cynelin.agent.gui.GUICreator;

public class WiFiSearchDialog extends BaseDialog {
    /**
     * Stays null unless Apply is pressed with a printer selected. Closing the window or pressing
     * Cancel leaves it null.
     */
    private VikiPrintInfo result;

    /**
     * Adapts a lambda to a Swing action. A null consumer makes the button do nothing.
     */
    private static class ButtonAction extends AbstractAction {
        private final Consumer<ActionEvent> action;

        public ButtonAction(final String name, final Consumer<ActionEvent> action) {
            super(name);

            this.action = action;
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            Optional.ofNullable(action).ifPresent(a -> a.accept(e));
        }
    }

    /**
     * Returns the only printer directly when exactly one is found, asks the user when several are
     * found (null if cancelled or nothing selected), and throws when none are found. The spinner
     * is hidden also when resolve throws.
     */
    public static VikiPrintInfo show(final GUICreator guiCreator, final String factoryNumber, final Component parent) throws Exception {
        Spinner.show(
                parent,
                guiCreator.getApplicationIcon(),
                guiCreator.getApplicationTitle(),
                "Поиск WiFi принтеров"
        );

        final VikiPrintInfo[] printers;
        try {
            printers = VikiPrintWiFiResolver.getInstance().resolve().toArray(new VikiPrintInfo[0]);
        } finally {
            Spinner.hide();
        }

        switch (printers.length) {
            case 0:
                throw new Exception("Не найдено ни одного принтера!");
            case 1:
                return printers[0];
            default:
                final WiFiSearchDialog dialog = new WiFiSearchDialog(guiCreator, factoryNumber, parent, printers);
                // Blocks here until one of the buttons or the window close disposes the dialog.
                dialog.setVisible(true);

                return dialog.getResult();
        }
    }

    /**
     * Draws each printer as a radio button marked as selected when its row is selected. One
     * renderer instance is reconfigured for every row, and a null value gets empty text.
     */
    private static class ElementsListCellRenderer extends JRadioButton implements ListCellRenderer<VikiPrintInfo> {
        @Override
        public Component getListCellRendererComponent(final JList list, final VikiPrintInfo value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            setComponentOrientation(list.getComponentOrientation());
            setFont(list.getFont());
            setBackground(list.getBackground());
            setForeground(list.getForeground());
            setSelected(isSelected);
            setEnabled(list.isEnabled());

            setText(value == null ? "" : value.getDescription());

            return this;
        }
    }

    private WiFiSearchDialog(final GUICreator guiCreator, final String factoryNumber, final Component parent, final VikiPrintInfo[] printers) {
        super(parent);

        setModal(true);
        setTitle("Доступные WiFi принтеры");
        setIconImage(guiCreator.getApplicationIcon());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        final JList<VikiPrintInfo> list = new JList<>(printers);
        list.setBackground(getBackground());
        list.setCellRenderer(new ElementsListCellRenderer());
        // Preselects the first printer with an equal factory number and scrolls to it.
        // StringUtils.equals treats two nulls as equal, so a null factoryNumber matches a printer
        // without one.
        Stream.of(printers)
                .filter(p -> StringUtils.equals(p.getFactoryNumber(), factoryNumber))
                .findFirst()
                .ifPresent(p -> list.setSelectedValue(p, true));

        final JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        contentPane.add(list, BorderLayout.CENTER);

        final JPanel buttonsPane = new JPanel();
        buttonsPane.setLayout(new FlowLayout());
        buttonsPane.setBorder(new EmptyBorder(10, 0, 0, 0));

        final JButton cancelButton = new JButton(new ButtonAction("Отмена", e -> {
            result = null;
            dispose();
        }));
        cancelButton.setFocusable(false);
        buttonsPane.add(cancelButton);

        // getSelectedValue returns null when nothing is selected, so Apply can still yield null.
        final JButton saveButton = new JButton(new ButtonAction("Применить", e -> {
            result = list.getSelectedValue();
            dispose();
        }));
        saveButton.setFocusable(false);
        buttonsPane.add(saveButton);

        contentPane.add(buttonsPane, BorderLayout.SOUTH);

        setContentPane(contentPane);
        pack();

        setLocationRelativeTo(parent);

        // The width cannot go below 285, and the minimum height is the packed preferred height.
        setMinimumSize(new Dimension(285, this.getPreferredSize().height));
    }

    public VikiPrintInfo getResult() {
        return result;
    }
}
