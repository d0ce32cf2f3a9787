/*
 * Last wizard card: a title and a wrapped HTML text pane stacked vertically and aligned left, with
 * both texts taken from the message catalog. It keeps no state and has no listeners, because
 * leaving the wizard is handled by the Continue button around it.
 */
package app.migration.wizard;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import base.util.i18n.Messages;
import app.ui.AppFonts;
import app.ui.HtmlPane;

public class FinishedPanel extends JPanel
{
    public FinishedPanel()
    {
        buildContent();
    }

    private void buildContent()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JLabel title = new JLabel(Messages.getInstance().getText("migration.finished_title"));
        title.setFont(AppFonts.TITLE_FONT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(title);

        HtmlPane p = new HtmlPane(Messages.getInstance().getText("migration.finished_text"), 384);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(p);
    }
}
