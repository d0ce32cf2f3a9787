package app.util.feed;

/**
 * One item of a feed: its title and its link.
 */
public class ItemInfo {
    private String title;
    private String link;

    public ItemInfo(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
