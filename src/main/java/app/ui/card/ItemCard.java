/*
 * Shows one item source as a vertical card made of a scaled image, a title, a wrapping HTML text
 * block and a list of clickable item titles. The constructor creates the ItemSource with this card
 * as its host and lays out the empty components before starting the loader, so the components
 * exist when loadImage and populate fill them from the loader's data. Clicks on the labels arrive
 * in actionPerformed, which passes the label's command string to the browser launcher.
 */
package app.ui.card;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import app.util.ImageScaler;
import app.util.browser.BrowserLauncher;
import app.util.feed.ItemHost;
import app.util.feed.ItemInfo;
import app.util.feed.ItemSource;
import app.ui.AppFonts;
import app.ui.CardLabel;
import app.ui.HtmlPane;

public class ItemCard extends JPanel implements ActionListener, ItemHost {

  private ItemSource loader;

  private CardLabel imageLabel;
  private CardLabel titleLabel;
  private JPanel listPanel;
  private HtmlPane textArea;
  private JScrollPane scrollPane;

  private Icon icon;
  private int maxItems = 10;
  private int width = 200;

  public ItemCard(String source, int width, int maxItems) {
    loader = new ItemSource(source, this);
    this.maxItems = maxItems;
    this.width = width;
    setOpaque(false);
    buildLayout();

    // start loading the information
    loader.start();
  }

  /**
   * The width is pinned to the configured value while the height comes from the layout, and
   * getMaximumSize does the same, so a parent BoxLayout cannot stretch the card wider.
   */
  public Dimension getPreferredSize() {
    return new Dimension(width, super.getPreferredSize().height);
  }

  public Dimension getMaximumSize() {
    return new Dimension(width, super.getMaximumSize().height);
  }

  private void buildLayout() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    imageLabel = new CardLabel("", this, "image");
    imageLabel.setAlignmentX(0.0f);
    add(imageLabel);

    titleLabel = new CardLabel("", this, "title");
    titleLabel.setAlignmentX(0.0f);
    add(titleLabel);

    textArea = new HtmlPane("", this.width);
    textArea.setAlignmentX(0.0f);
    textArea.setWrapping(true);
    textArea.setFont(AppFonts.body);
    add(textArea);
    add(Box.createVerticalStrut(5));

    listPanel = new JPanel();
    listPanel.setOpaque(false);
    listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
    listPanel.setAlignmentX(0.0f);
    add(listPanel);
  }

  public void actionPerformed(ActionEvent e) {
    BrowserLauncher.openUrl(e.getActionCommand());
  }

  public void loadImage() {
    // The icon is fetched only once: after a non-null image is scaled and set, later calls only
    // revalidate. While getImage returns null, each call asks again.
    if (icon==null) {
      icon = loader.getImage();
      if (icon!=null) {
        // make sure image fits width
        icon = ImageScaler.scale(icon, width, 40);
        imageLabel.setIcon(icon);
      }
    }
    imageLabel.revalidate();
  }

  public void populate() {

    // populate title
    titleLabel.setClickable(false);
    titleLabel.setText(loader.getTitle());
    titleLabel.setFont(AppFonts.TITLE_FONT);

    // populate text
    this.textArea.setHtml(loader.getText());

    // populate list
    Vector v = loader.getItems();
    // At most maxItems labels are added: with maxItems 10 and 25 items only the first 10 appear,
    // and with 3 items all 3 appear.
    for (int i=0; i<Math.min(maxItems, v.size()); i++) {

      ItemInfo li = (ItemInfo) v.elementAt(i);
      // The item's link becomes the label's command, which actionPerformed hands to
      // BrowserLauncher when the label is clicked.
      CardLabel llabel = new CardLabel(li.getTitle(), this, li.getLink());
      llabel.setToolTipText(li.getTitle());
      llabel.setAlignmentX(0.0f);
      listPanel.add(llabel);
    }
    revalidate();
  }
}
