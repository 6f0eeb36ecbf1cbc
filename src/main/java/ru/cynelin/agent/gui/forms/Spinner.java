package ru.cynelin.agent.gui.forms;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * One non-modal wait window with a running bar. A second show while it is open changes its text;
 * hide closes it. Callers are off the Swing thread, so the work is posted to it.
 */
public class Spinner {

    private static JDialog dialog;
    private static JLabel label;

    private Spinner() {
    }

    public static void show(Image icon, String title, String text) {
        show(null, icon, title, text);
    }

    public static void show(Component parent, Image icon, String title, String text) {
        SwingUtilities.invokeLater(() -> {
            if (dialog == null) {
                label = new JLabel();
                label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                JProgressBar bar = new JProgressBar();
                bar.setIndeterminate(true);
                dialog = new JDialog();
                dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                dialog.setIconImage(icon);
                dialog.add(label, BorderLayout.CENTER);
                dialog.add(bar, BorderLayout.SOUTH);
            }
            dialog.setTitle(title);
            label.setText(text);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
        });
    }

    public static void hide() {
        SwingUtilities.invokeLater(() -> {
            if (dialog != null) {
                dialog.dispose();
                dialog = null;
            }
        });
    }
}
