package app.ui.preview;

import java.net.URL;

import javax.swing.Icon;

/**
 * The caller's pages, texts and option for a ContentDialog.
 */
public interface DialogContent {
  /** The number of pages, at least one. */
  int getPageCount();

  /** The address of the HTML page with the given index. */
  URL getPageUrl(int index);

  String getTitle();

  Icon getImage();

  String getOptionText();

  boolean isOptionSelected();

  void setOptionSelected(boolean selected);

  String getPreviousText();

  Icon getPreviousIcon();

  String getNextText();

  Icon getNextIcon();

  String getCloseText();

  Icon getCloseIcon();
}
