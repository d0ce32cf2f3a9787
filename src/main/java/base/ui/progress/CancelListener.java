package base.ui.progress;

/**
 * Called when the user cancels a task.
 */
public interface CancelListener {
    void cancel();
}
