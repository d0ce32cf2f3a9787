/*
 * Shared font constants for the interface, all in the logical Dialog family.
 */
package app.ui;

import java.awt.Font;

/**
 * The program's fonts.
 */
public class AppFonts {
    public static final Font body = new Font("Dialog", Font.PLAIN, 12);
    public static final Font small = new Font("Dialog", Font.PLAIN, 10);
    public static final Font TITLE_FONT = new Font("Dialog", Font.BOLD, 14);
    /**
     * Bold at body's 12-point size.
     */
    public static final Font BOLD = body.deriveFont(Font.BOLD);
}
