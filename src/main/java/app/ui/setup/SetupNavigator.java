package app.ui.setup;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds the setup steps as cards and moves between them by step id.
 */
public class SetupNavigator extends JPanel implements SetupWindow {
    public static final int STEP_CHOICE = 1;
    public static final int STEP_LOGIN = 2;
    public static final int STEP_SIGNUP = 3;
    public static final int STEP_INPUT = 4;
    public static final int STEP_CREATING = 5;
    public static final int STEP_RESULT = 6;
    public static final int STEP_CONTACTING = 7;
    private CardLayout cards = new CardLayout();
    private Hashtable steps = new Hashtable();
    private ResultPanel resultPanel;
    private int current = STEP_CHOICE;

    /** Builds the steps; the login step comes from the listener. */
    public SetupNavigator(SetupStrings strings, SetupListener listener, boolean allowSubmit) {
        setLayout(cards);
        addStep(STEP_CHOICE, new ChoicePanel(strings, listener, this));
        addStep(STEP_LOGIN, listener.loginStep(this));
        addStep(STEP_SIGNUP, new SignupPanel(strings, listener, this, allowSubmit));
        addStep(STEP_INPUT, new InputPanel(strings, listener, this));
        addStep(STEP_CREATING, new TimedProgressBarPanel(strings, listener));
        addStep(STEP_CONTACTING, new TimedProgressPanel(strings, listener));
        resultPanel = new ResultPanel(strings, listener, this);
        addStep(STEP_RESULT, resultPanel);
    }

    /** Adds a step under the given id. */
    public void addStep(int step, JComponent panel) {
        steps.put(Integer.valueOf(step), panel);
        add(panel, Integer.toString(step));
    }

    /** Selects and shows the step with the given id. */
    public void goToStep(int step) {
        current = step;
        showStep(step);
    }

    /** Shows the contents of the step with the given id. */
    public void showStep(int step) {
        cards.show(this, Integer.toString(step));
    }

    public void showLogin() {
        goToStep(STEP_LOGIN);
    }

    public void showSignup() {
        goToStep(STEP_SIGNUP);
    }

    /** Shows the result step with the success or the failure text. */
    public void showResult(boolean success) {
        resultPanel.showResult(success);
        goToStep(STEP_RESULT);
    }

    /** Blocks the input of the current step and shows the wait cursor while busy. */
    public void setBusy(boolean busy) {
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        setEnabled((Container) steps.get(Integer.valueOf(current)), !busy);
    }

    private static void setEnabled(Container c, boolean enabled) {
        for (Component child : c.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof Container) {
                setEnabled((Container) child, enabled);
            }
        }
    }
}
