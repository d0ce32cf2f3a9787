package base.ui.progress;

import javax.swing.Icon;

/**
 * A task whose state a ProgressDialog shows.
 */
public interface ProgressTask {
    String getTitle();

    String getLabel();

    Icon getIcon();

    /** Returns the progress from 0 to 100. */
    int getProgress();

    boolean isDone();

    boolean isIndeterminate();

    boolean isCancellable();

    String getCancelText();

    /** Returns the caption of the remaining time. */
    String getRemainingText();
}
