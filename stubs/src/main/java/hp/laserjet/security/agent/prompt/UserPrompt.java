// Stand-in for the device platform's hp.laserjet.security.agent.prompt.UserPrompt, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.agent.prompt;

import java.util.ArrayList;
import java.util.List;

/**
 * A prompt shown on the panel; display blocks until a button is pressed or the timeout ends, and
 * returns the id of the pressed button (0 when none was pressed). The platform hands the prompt to
 * its panel, set with setPanel; with none, nobody answers and the prompt times out.
 */
public class UserPrompt {
    /** The device's panel: shows the prompt, lets the user fill its fields, returns the button id. */
    public interface Panel {
        int show(UserPrompt prompt);
    }

    private static volatile Panel panel;

    public static void setPanel(Panel p) {
        panel = p;
    }

    private final String message;
    private final List<PromptField> fields = new ArrayList<PromptField>();
    private final List<PromptButton> buttons = new ArrayList<PromptButton>();
    private boolean cancelState = true;
    private boolean okayState = true;
    private String okayText;
    private int timeout;

    public UserPrompt(String message) {
        this.message = message;
    }

    public void addPromptField(PromptField field) {
        fields.add(field);
    }

    public void addPromptButton(PromptButton button) {
        buttons.add(button);
    }

    public void setCancelState(boolean cancelState) {
        this.cancelState = cancelState;
    }

    public void setOkayState(boolean okayState) {
        this.okayState = okayState;
    }

    public void setOkayText(String okayText) {
        this.okayText = okayText;
    }

    /**
     * @param timeout seconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getMessage() {
        return message;
    }

    public List<PromptField> getPromptFields() {
        return fields;
    }

    public int getTimeout() {
        return timeout;
    }

    public int display() {
        Panel p = panel;
        if (p != null) {
            return p.show(this);
        }
        try {
            Thread.sleep(timeout * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
