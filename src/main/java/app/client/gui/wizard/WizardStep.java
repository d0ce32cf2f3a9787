package app.client.gui.wizard;

import javax.swing.JPanel;

/**
 * A step of a wizard: its title, its panel, and the call made when it is shown or left.
 */
public interface WizardStep {
    String getTitle();

    JPanel getPanel();

    /** Called with true when the step is shown and with false when it is left. */
    void onNavigate(boolean shown, WizardControl control);
}
