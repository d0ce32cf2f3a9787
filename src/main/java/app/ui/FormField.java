package app.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A label above a text field; every change of the value is told to the listener.
 */
public class FormField extends JPanel implements DocumentListener {
    private JLabel label;
    private JTextField field;
    private FieldListener listener;

    /** A plain text field. */
    public FormField(String label, String value, FieldListener listener) {
        this(label, value, listener, false);
    }

    /** A text field, or a password field that hides what is typed. */
    public FormField(String label, String value, FieldListener listener, boolean password) {
        super(new BorderLayout(0, 2));
        setOpaque(false);
        this.label = new JLabel(label);
        this.field = password ? new JPasswordField(value) : new JTextField(value);
        this.listener = listener;
        add(this.label, BorderLayout.NORTH);
        add(field, BorderLayout.CENTER);
        field.getDocument().addDocumentListener(this);
    }

    /** Returns the value. */
    public String getValue() {
        return field.getText();
    }

    /** Sets the value. */
    public void setValue(String value) {
        field.setText(value);
    }

    /** Sets the label. */
    public void setLabel(String text) {
        label.setText(text);
    }

    public void insertUpdate(DocumentEvent e) {
        listener.onFieldChanged(this);
    }

    public void removeUpdate(DocumentEvent e) {
        listener.onFieldChanged(this);
    }

    public void changedUpdate(DocumentEvent e) {
        listener.onFieldChanged(this);
    }
}
