package app.client.gui.wizard;

/**
 * The Back and Next buttons of a wizard, as its steps switch them.
 */
public interface WizardControl {
    void setNextEnabled(boolean enabled);

    void setBackEnabled(boolean enabled);
}
