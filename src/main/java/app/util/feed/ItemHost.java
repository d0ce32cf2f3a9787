package app.util.feed;

/**
 * Shows what an ItemSource loads; both calls come on the Swing thread.
 */
public interface ItemHost {
    /** The image of the source has arrived. */
    void loadImage();

    /** The title, text and items of the source have arrived. */
    void populate();
}
