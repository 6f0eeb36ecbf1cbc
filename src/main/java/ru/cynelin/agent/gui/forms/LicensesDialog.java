/*
 * Modal dialog that lists licenses in up to three titled groups: active, expired and not
 * activated. The constructor sorts the licenses into three lists, then builds one bordered panel
 * for each non-empty group, with one row of name, date text and status icon per license. It stacks
 * these panels in valuesPane above a close button. Every panel shares one GridBagLayout and three
 * constraint objects from SwingUtils, relying on the layout storing a copy of the constraints on
 * each setConstraints or add call.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.components.JTitledBorder;

/**
 * <p>
 * Диалог для отрисовки лицензий
 * </p>
 */
@SuppressWarnings("ALL")
class LicensesDialog extends BaseDialog {


    /**
     * Because the dialog is modal, setVisible(true) blocks until the dialog is hidden, so show
     * returns only after the user closes it.
     */
    static void show(GUICreator guiCreator, Collection<LicenseInfo> licenses, Component parent){
        new LicensesDialog(guiCreator, licenses, parent).setVisible(true);
    }

    private LicensesDialog(GUICreator guiCreator, Collection<LicenseInfo> licenses, Component parent){
        super(parent);

        List<LicenseInfo> activated = new ArrayList<>();
        List<LicenseInfo> expired = new ArrayList<>();
        List<LicenseInfo> inactivated = new ArrayList<>();

        // Each license goes into one list only, checked in order: isActive wins even if isExpired
        // is also true, and a license that is neither active nor expired is listed as not
        // activated.
        licenses.forEach(info -> {
            if (info.isActive()){
                activated.add(info);
            } else if (info.isExpired()){
                expired.add(info);
            } else {
                inactivated.add(info);
            }
        });

        // The same layout instance serves valuesPane and every group panel; GridBagLayout keys its
        // constraints by component, so the panels do not overwrite each other's entries.
        GridBagLayout gbl = new GridBagLayout();
        JPanel valuesPane = new JPanel(gbl);
        valuesPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        GridBagConstraints cTitle = SwingUtils.createConstraints(SwingUtils.Type.TITLE);
        GridBagConstraints cValue = SwingUtils.createConstraints(SwingUtils.Type.VALUE);
        GridBagConstraints cIco = SwingUtils.createConstraints(SwingUtils.Type.ICO);

        if (!activated.isEmpty()){
            JPanel pnl = new JPanel(gbl);
            pnl.setBorder(new CompoundBorder(
                    new JTitledBorder(pnl, "Активированные"),
                    new EmptyBorder(0, 10, 0, 10)
            ));

            // cTitle is shared, so it is set to a single unstretched cell for the rows here and
            // switched back to HORIZONTAL below, when the group panel itself is added. Because
            // setConstraints stores a copy, earlier rows keep the values they were given.
            cTitle.gridwidth = 1;
            cTitle.fill = GridBagConstraints.NONE;

            activated.forEach(info -> {

                LocalDate expiredDate = info.getExpireDate();
                // Red marks an expiry at most 10 days ahead: an expiry 10 days from today gives
                // 10, so it is red, and 11 days gives 11, so it is black. A past date gives a
                // negative count and is also red.
                boolean expiredSoon = expiredDate != null && ChronoUnit.DAYS.between(LocalDate.now(), expiredDate) <= 10;

                JLabel title = new JLabel(LicenseInfo.getLicenseName(info.getCode()));
                gbl.setConstraints(title, cTitle);

                // A null expire date is shown as the no-end text; otherwise the label shows 'до'
                // followed by the date in dd.MM.yyyy.
                JLabel label = new JLabel(info.getExpireDate() != null ? "до " + info.getExpireDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "бессрочно");
                label.setFont(SwingUtils.VALUE_FONT);
                label.setForeground(expiredSoon ? Color.red : Color.black);
                label.setHorizontalAlignment(SwingConstants.LEADING);
                gbl.setConstraints(label, cValue);
                label.setFocusable(false);

                // The glyph is drawn in the icon font from BaseDialog and coloured red when expiry
                // is near, green otherwise.
                JLabel ico = new JLabel("\uF306");
                ico.setForeground(expiredSoon ? Color.red : new Color(76, 175, 80));
                ico.setFont(getIconFont());
                ico.setHorizontalAlignment(SwingConstants.TRAILING);
                gbl.setConstraints(ico, cIco);
                label.setFocusable(false);

                pnl.add(title);
                pnl.add(label);
                pnl.add(ico);
            });

            cTitle.fill = GridBagConstraints.HORIZONTAL;
            valuesPane.add(pnl, cTitle);
        }

        if (!expired.isEmpty()){
            JPanel pnl = new JPanel(gbl);
            pnl.setBorder(new CompoundBorder(
                    new JTitledBorder(pnl, "Истекшие"),
                    new EmptyBorder(0, 10, 0, 10)
            ));

            cTitle.gridwidth = 1;
            cTitle.fill = GridBagConstraints.NONE;

            expired.forEach(info -> {

                JLabel title = new JLabel(LicenseInfo.getLicenseName(info.getCode()));
                gbl.setConstraints(title, cTitle);

                // Unlike in active rows, the date text keeps the default colour; only the icon is
                // red.
                JLabel label = new JLabel(info.getExpireDate() != null ? "до " + info.getExpireDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "бессрочно");
                label.setFont(SwingUtils.VALUE_FONT);
                label.setHorizontalAlignment(SwingConstants.LEADING);
                gbl.setConstraints(label, cValue);
                label.setFocusable(false);

                JLabel ico = new JLabel("\uF306");
                ico.setForeground(Color.red);
                ico.setFont(getIconFont());
                ico.setHorizontalAlignment(SwingConstants.TRAILING);
                gbl.setConstraints(ico, cIco);
                label.setFocusable(false);

                pnl.add(title);
                pnl.add(label);
                pnl.add(ico);
            });

            cTitle.fill = GridBagConstraints.HORIZONTAL;
            valuesPane.add(pnl, cTitle);
        }

        if (!inactivated.isEmpty()){
            JPanel pnl = new JPanel(gbl);
            pnl.setBorder(new CompoundBorder(
                    new JTitledBorder(pnl, "Неактивированные"),
                    new EmptyBorder(0, 10, 0, 10)
            ));

            cTitle.gridwidth = 1;
            cTitle.fill = GridBagConstraints.NONE;

            inactivated.forEach(info -> {

                JLabel title = new JLabel(LicenseInfo.getLicenseName(info.getCode()));
                gbl.setConstraints(title, cTitle);

                // A not-activated license with no expire date shows empty text here, instead of
                // the no-end text used in the other groups.
                JLabel label = new JLabel(info.getExpireDate() != null ? "до " + info.getExpireDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "");
                label.setFont(SwingUtils.VALUE_FONT);
                label.setHorizontalAlignment(SwingConstants.LEADING);
                gbl.setConstraints(label, cValue);
                label.setFocusable(false);

                JLabel ico = new JLabel("\uF341");
                // Black at 0.54 alpha gives a grey icon for licenses that are not activated.
                ico.setForeground(new Color(0f,0f,0f,0.54f));
                ico.setFont(getIconFont());
                ico.setHorizontalAlignment(SwingConstants.TRAILING);
                gbl.setConstraints(ico, cIco);
                ico.setFocusable(false);

                pnl.add(title);
                pnl.add(label);
                pnl.add(ico);
            });

            cTitle.fill = GridBagConstraints.HORIZONTAL;
            valuesPane.add(pnl, cTitle);
        }

        // Modal, so the caller of show waits. Closing through the window frame disposes the
        // dialog, while the Close button only hides it.
        setModal(true);
        setTitle("Платные функции");
        setIconImage(guiCreator.getApplicationIcon());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel contentPane = new JPanel(new BorderLayout());

        contentPane.add(valuesPane, BorderLayout.CENTER);

        JPanel buttonsPane = new JPanel();
        buttonsPane.setLayout(new FlowLayout());
        buttonsPane.setBorder(new EmptyBorder(0, 10, 10, 10));

        JButton cancelButton = new JButton(new AbstractAction("Закрыть") {
            @Override
            public void actionPerformed(ActionEvent e) {
                LicensesDialog.this.setVisible(false);
            }
        });
        cancelButton.setFocusable(false);
        buttonsPane.add(cancelButton);

        contentPane.add(buttonsPane, BorderLayout.SOUTH);

        setContentPane(contentPane);


        // pack sizes the dialog to its contents first, so that setLocationRelativeTo can center it
        // on the parent using the final size.
        pack();
        setLocationRelativeTo(parent);
    }

}
