/*
 * Holds a fixed title and the messages added to it, in the order they were added.
 */
package app.ui.message;

import java.util.Vector;

/**
 * A title and an ordered list of messages.
 */
public class MessageList {
    private String title;
    private Vector messages = new Vector();

    public MessageList(String title) {
        this.title = title;
    }

    public void addMessage(String message) {
        messages.addElement(message);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored Vector itself, not a copy.
     */
    public Vector getMessages() {
        return messages;
    }
}
