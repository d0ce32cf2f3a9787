/*
 * Listens to one text field's focus and swaps between two fixed borders as the focus comes and
 * goes.
 */
package app.ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Gives a text field a thin border that is highlighted while the field has the focus.
 */
public class FieldStyler implements FocusListener {
    /**
     * Both borders share the same 2/3-pixel inner padding, so only the line colour changes and the
     * text does not shift on focus.
     */
    private static final Border NORMAL = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(2, 3, 2, 3));
    private static final Border FOCUSED = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(64, 96, 160)), BorderFactory.createEmptyBorder(2, 3, 2, 3));
    private JTextField field;

    /** Styles the field. */
    public FieldStyler(JTextField field) {
        this.field = field;
        // Set before the listener is added, so the field looks normal until its first focus.
        field.setBorder(NORMAL);
        field.addFocusListener(this);
    }

    public void focusGained(FocusEvent e) {
        field.setBorder(FOCUSED);
    }

    public void focusLost(FocusEvent e) {
        field.setBorder(NORMAL);
    }
}
