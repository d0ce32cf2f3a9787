package app.ui.form;

/**
 * Told of every change in a DetailsPanel.
 */
public interface DetailsListener {
  /** A field of the panel has changed. */
  void detailsChanged(DetailsPanel panel);
}
