/*
 * Pairs a user with a selected flag; updateSelected changes the flag and returns true only when
 * the new value differed, so a caller can tell whether anything changed.
 */
package app.album.store;

public class FriendEntry {
    private User user;
    private boolean selected;

    public FriendEntry(User user, boolean selected) {
        this.user = user;
        this.selected = selected;
    }

    public User getUser() {
        return this.user;
    }

    public boolean isSelected() {
        return this.selected;
    }

    protected boolean updateSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            return true;
        }
        return false;
    }
}
