/*
 * Shows a non-modal dialog that pages through the pages of a DialogContent next to its image,
 * starting on a random page. The previous and next buttons step the page index around in a circle
 * and reload the editor. The checkbox writes its state back to the content's option, and the close
 * button, which is the default button, disposes the dialog. While the content panel sits in a
 * displayed window hierarchy, the dialog is registered as a focus target with the
 * ListenerRegistry.
 */
package app.ui.preview;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.AbstractDocument;

import app.util.SwingUtil;
import app.util.focus.FocusTarget;
import app.util.focus.ListenerRegistry;

public class ContentDialog extends JDialog implements ItemListener,
    ActionListener, AncestorListener, FocusTarget {

  private DialogContent content;
  private JEditorPane pageEditor;
  private int pageIndex;

  /**
   * The start page is a random float in [0, 1) times the page count, truncated and then clamped to
   * the range 0 to count minus one. With 5 pages and 0.73 this gives 3.65, so page 3. With 0 pages
   * the clamp gives 0.
   */
  public ContentDialog(JFrame frame, DialogContent content) {

    // Passing false makes the dialog non-modal, so the owner frame stays usable while the dialog
    // is open.
    super(frame, false);

    this.content = content;

    // determine starting page index
    this.pageIndex =
        Math.max(
            0,
            Math.min(content.getPageCount() - 1,
                (int) (new Random().nextFloat() * content.getPageCount())));

    // build gui
    buildUi();
    setTitle(content.getTitle());
    setResizable(false);
    // pack runs before SwingUtil.center so that the dialog's size is already settled when it is
    // positioned against frame.
    pack();

    SwingUtil.center(this, frame);
  }

  private void buildUi() {

    JPanel contentPanel = new JPanel();
    contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

    JPanel topPanel = new JPanel();
    topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

    JLabel imageLabel = new JLabel(content.getImage());
    imageLabel.setAlignmentY(0.0f);
    topPanel.add(imageLabel);
    topPanel.add(Box.createHorizontalStrut(10));

    pageEditor = new JEditorPane();
    pageEditor.setEditable(false);
    // Preferred and maximum size are both fixed at 384 by 256 so the page area keeps one size
    // inside the BoxLayout. The scroll pane scrolls vertically only.
    pageEditor.setPreferredSize(new Dimension(384, 256));
    pageEditor.setMaximumSize(new Dimension(384, 256));
    loadPage();

    JScrollPane scrollPane = new JScrollPane(pageEditor, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setAlignmentY(0.0f);
    topPanel.add(scrollPane);

    topPanel.setAlignmentX(0.0f);
    contentPanel.add(topPanel);

    contentPanel.add(Box.createVerticalStrut(10));

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

    JCheckBox checkBox = new JCheckBox(content.getOptionText());
    checkBox.setSelected(content.isOptionSelected());
    checkBox.addItemListener(this);
    checkBox.setAlignmentY(0.5f);

    JButton previousButton =
        SwingUtil.createButton(content.getPreviousText(), content.getPreviousIcon());
    previousButton.setActionCommand("previous");
    previousButton.addActionListener(this);
    previousButton.setAlignmentY(0.5f);

    JButton nextButton =
        SwingUtil.createButton(content.getNextText(),
            content.getNextIcon());
    nextButton.setActionCommand("next");
    nextButton.addActionListener(this);
    nextButton.setAlignmentY(0.5f);

    JButton closeButton =
        SwingUtil.createButton(content.getCloseText(), content.getCloseIcon());
    closeButton.setActionCommand("close");
    closeButton.addActionListener(this);
    closeButton.setAlignmentY(0.5f);

    buttonPanel.add(checkBox);
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(previousButton);
    buttonPanel.add(Box.createHorizontalStrut(10));
    buttonPanel.add(nextButton);
    buttonPanel.add(Box.createHorizontalStrut(10));
    buttonPanel.add(closeButton);

    buttonPanel.setAlignmentX(0.0f);
    contentPanel.add(buttonPanel);

    // make close the default button
    getRootPane().setDefaultButton(closeButton);

    // add it all
    this.getContentPane().add(contentPanel);
    contentPanel.addAncestorListener(this);
  }

  private void loadPage() {
    try {
      // The page is opened on this thread, so a page that cannot be read comes to the catch.
      ((AbstractDocument) pageEditor.getDocument()).setAsynchronousLoadPriority(-1);
      pageEditor.setPage(content.getPageUrl(pageIndex).toString());
    } catch (IOException ex) {
      // When the page cannot be read, a fresh default document from the editor's kit replaces the
      // current one, and the exception text is shown in its place.
      pageEditor.setDocument(pageEditor.getEditorKit().createDefaultDocument());
      pageEditor.setText(ex.toString());
    }
  }

  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if ("previous".equals(cmd)) {
      // Adding the count before subtracting keeps the index non-negative: with 4 pages, previous
      // from 0 gives (0 + 4 - 1) % 4 = 3, and next from 3 gives 0. Both branches need at least one
      // page, because the modulus divides by the count.
      pageIndex = (pageIndex + content.getPageCount() - 1) % content.getPageCount();
      loadPage();
    } else if ("next".equals(cmd)) {
      pageIndex = (pageIndex + 1) % content.getPageCount();
      loadPage();
    } else if ("close".equals(cmd)) {
      dispose();
    }
  }

  public void itemStateChanged(ItemEvent e) {
    // The option follows every toggle: SELECTED sets it true and DESELECTED sets it false.
    content.setOptionSelected(e.getStateChange() == ItemEvent.SELECTED);
  }

  /**
   * Registration follows the content panel. The dialog is added when the panel gains a displayed
   * ancestor and removed in ancestorRemoved, so registration lasts while the panel is shown.
   */
  public void ancestorAdded(AncestorEvent event) {
    ListenerRegistry.getInstance().addTarget(this);
  }

  public void ancestorMoved(AncestorEvent event) {
  }

  public void ancestorRemoved(AncestorEvent event) {
    ListenerRegistry.getInstance().removeTarget(this);
  }

  /**
   * Focus goes to the root pane only while the dialog is visible, so a hidden dialog ignores the
   * request.
   */
  public void focusIfVisible() {
    if (isVisible()) {
      getRootPane().requestFocus();
    }
  }
}
