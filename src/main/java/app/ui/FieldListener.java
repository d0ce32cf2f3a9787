package app.ui;

/**
 * Told of every change of a form field's value.
 */
public interface FieldListener {
    /** The value of the field has changed. */
    void onFieldChanged(FormField field);
}
