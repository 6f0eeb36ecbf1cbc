package ru.cynelin.agent.gui.components;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Label that looks like a link and opens its URL in the browser when clicked.
 */
public class JLinkLabel extends JLabel {

    private static final Logger LOG = LoggerFactory.getLogger(JLinkLabel.class);

    public JLinkLabel(String text, String url) {
        super("<html><a href=''>" + text + "</a></html>");
        setToolTipText(url);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(url));
                } catch (Exception ex) {
                    LOG.warn("Can't open {}: {}", url, ex.getMessage());
                }
            }
        });
    }
}
