/*
 * A one-column text field in a monospaced bold font that joins up with neighbouring fields of the
 * same class, so a code can be typed across several boxes. A navigation filter moves focus to the
 * next such field once the caret reaches the column count. A key listener makes Backspace clear
 * the field, or, when the field is already empty, step back to the previous such field and clear
 * that one. Both directions ask the focus cycle root's traversal policy for the neighbour.
 */
package ru.cynelin.agent.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

public class LimitDigitalTextField extends JTextField {

    /**
     * The columns value also sets the caret position at which focus jumps on: with columns 1,
     * typing one character puts the caret at 1, which is >= 1, so focus moves to the next field.
     */
    public LimitDigitalTextField(int columns) {
        super(columns);
        setPreferredSize(new Dimension(25, 25));
        setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getExtendedKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    if (!getText().isEmpty()) {
                        setText("");
                    } else if(findPrevFocus() instanceof LimitDigitalTextField){
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                        // Focus changes are delivered later as events, so the new focus owner is
                        // read and cleared in a later event-dispatch turn rather than right after
                        // the request.
                        SwingUtilities.invokeLater(() -> {
                            Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                            if (c instanceof LimitDigitalTextField){
                                ((LimitDigitalTextField)c).setText("");
                            }
                        });
                    }
                } else {
                    super.keyReleased(e);
                }
            }
        });
        ((AbstractDocument) getDocument()).setDocumentFilter(new LimitDocumentFilter(1));
        NavigationFilter filter = new NavigationFilter() {

            public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
                // When the caret reaches the end and the following component is also a
                // LimitDigitalTextField, the caret is reset to 0 and focus moves on.
                if (dot >= columns && findNextFocus() instanceof LimitDigitalTextField) {
                    fb.setDot(0, bias);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }

            public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
                if (dot >= columns && findNextFocus() instanceof LimitDigitalTextField) {
                    fb.setDot(0, bias);
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                } else {
                    fb.moveDot(dot, bias);
                }
            }
        };
        setNavigationFilter(filter);
    }

    /**
     * Looks up the component before the current focus owner, which is not necessarily this field,
     * and falls back to the root's default component when the policy returns null.
     */
    private Component findPrevFocus() {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        Container root = c.getFocusCycleRootAncestor();
        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
        Component focused = policy.getComponentBefore(root, c);
        if(focused == null){
            focused = policy.getDefaultComponent(root);
        }
        return focused;
    }

    private Component findNextFocus() {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        Container root = c.getFocusCycleRootAncestor();
        FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
        Component focused = policy.getComponentAfter(root, c);
        if(focused == null){
            focused = policy.getDefaultComponent(root);
        }
        return focused;
    }
}
