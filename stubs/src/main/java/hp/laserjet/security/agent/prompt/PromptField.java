// Stand-in for the device platform's hp.laserjet.security.agent.prompt.PromptField, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.security.agent.prompt;

public class PromptField {
    private final String label;
    private boolean maskInput;
    private String promptValue;

    public PromptField(String label, boolean maskInput) {
        this.label = label;
        this.maskInput = maskInput;
    }

    public void setMaskInput(boolean maskInput) {
        this.maskInput = maskInput;
    }

    public String getLabel() {
        return label;
    }

    /**
     * What the user entered on the panel.
     */
    public void setPromptValue(String promptValue) {
        this.promptValue = promptValue;
    }

    public String getPromptValue() {
        return promptValue;
    }
}
