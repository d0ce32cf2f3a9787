/*
 * Checks that an ItemCard built from a local RSS file fills its labels asynchronously. The test
 * writes a feed with a channel title and three items, then polls on the Swing thread until the
 * title appears. It collects every CardLabel text in component order and expects an empty first
 * label, the title, and only the first two items, matching the 2 passed as the last constructor
 * argument.
 */
package app.ui.card;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import app.ui.CardLabel;

/** The feed card filled from a feed file. */
public class ItemCardTest {
    @Test
    public void fillsFromFeedWithItemsCappedAtMaxItems() throws Exception {
        File feed = File.createTempFile("feed", ".xml");
        feed.deleteOnExit();
        Files.writeString(feed.toPath(), "<rss version=\"2.0\"><channel><title>News</title><description>Text</description>"
            + "<item><title>One</title><link>http://news.example/1</link></item>"
            + "<item><title>Two</title><link>http://news.example/2</link></item>"
            + "<item><title>Three</title><link>http://news.example/3</link></item></channel></rss>");
        ItemCard card = new ItemCard(feed.toURI().toString(), 200, 2);
        List<String> texts = new ArrayList<>();
        // Polls at most 100 times, 100 ms apart, so it gives up after about ten seconds. The list
        // is cleared each round so only the latest snapshot is compared.
        for (int i = 0; i < 100 && !texts.contains("News"); i++) {
            Thread.sleep(100);
            texts.clear();
            // The tree is read on the Swing thread so it is not walked while the card is still
            // adding labels.
            SwingUtilities.invokeAndWait(() -> labels(card, texts));
        }
        assertEquals(List.of("", "News", "One", "Two"), texts);
    }

    /**
     * Walks depth-first, so texts come out in the containers' component order, which the expected
     * list depends on.
     */
    private static void labels(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof CardLabel) {
                texts.add(((CardLabel) child).getText());
            } else if (child instanceof Container) {
                labels((Container) child, texts);
            }
        }
    }
}
