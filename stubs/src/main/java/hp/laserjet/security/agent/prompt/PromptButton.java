// Stand-in for the device platform's hp.laserjet.security.agent.prompt.PromptButton, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.agent.prompt;

public class PromptButton {
    public static final int OKAY = 1;
    public static final int RESET = 3;

    private final String text;
    private final int id;

    public PromptButton(String text, int id) {
        this.text = text;
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
