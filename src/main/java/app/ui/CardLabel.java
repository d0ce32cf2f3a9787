package app.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A link-like label: a click, while it is clickable, sends its command to the listener.
 */
public class CardLabel extends JLabel {
    private boolean clickable;

    /** A clickable label sending the command to the listener. */
    public CardLabel(String text, final ActionListener listener, final String command) {
        super(text);
        setClickable(true);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (clickable) {
                    listener.actionPerformed(new ActionEvent(CardLabel.this, ActionEvent.ACTION_PERFORMED, command));
                }
            }
        });
    }

    /** Turns the click on or off. */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
        setCursor(Cursor.getPredefinedCursor(clickable ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }
}
