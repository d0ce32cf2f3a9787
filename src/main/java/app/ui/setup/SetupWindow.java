package app.ui.setup;

/**
 * A window that holds the setup steps.
 */
public interface SetupWindow {
    /** Selects and shows the step with the given id. */
    void goToStep(int step);

    /** Shows the contents of the step with the given id. */
    void showStep(int step);

    /** Blocks input while a login or account creation runs. */
    void setBusy(boolean busy);
}
