package app.ui;

import java.awt.Font;

/**
 * The program's fonts.
 */
public class AppFonts {
    public static final Font body = new Font("Dialog", Font.PLAIN, 12);
    public static final Font text = body;
    public static final Font BODY = body;
    public static final Font small = new Font("Dialog", Font.PLAIN, 10);
    public static final Font SMALL = small;
    public static final Font SMALL_FONT = small;
    public static final Font LABEL_FONT = small;
    public static final Font title = new Font("Dialog", Font.BOLD, 14);
    public static final Font TITLE_FONT = title;
    public static final Font heading = title;
    public static final Font BOLD = body.deriveFont(Font.BOLD);
}
