package biz.brarorex.pcng.release;

import java.awt.Color;

import javax.swing.JButton;

/**
 * Primary/Secondary Button pair factory.
 */
public class PrimarySecondaryButtonFactory {

    /**
     * Primary and secondary styles share the disabled colours below, so a disabled button looks
     * the same whatever its style.
     */
    public static final Color BUTTON_PRIMARY_BG_COLOR = new Color(0x35b749);

    public static final Color BUTTON_PRIMARY_FONT_COLOR = Color.WHITE;

    public static final Color BUTTON_SECONDARY_BG_COLOR = new Color(0xC9C9C9);

    public static final Color BUTTON_SECONDARY_FONT_COLOR = Color.BLACK;

    public static final Color BUTTON_DISABLED_BG_COLOR = new Color(0xEAEAEA);

    public static final Color BUTTON_DISABLED_FONT_COLOR = new Color(0xA1A1A1);

    /**
     * Only static factory methods are offered; the class is never instantiated.
     */
    private PrimarySecondaryButtonFactory() {
    }

    /**
     * Return a new Primary method style button (green).
     * 
     * @param text
     * @return the new Primary button
     */
    public static JButton getNewPrimaryButton(String text) {
        // Colours are set here as well as in the listener because the listener reacts only to
        // later changes of "enabled", not to the initial state.
        JButton button = getNewButtonInternal(text);
        button.setBackground(BUTTON_PRIMARY_BG_COLOR);
        button.setForeground(BUTTON_PRIMARY_FONT_COLOR);
        setPrimaryButtonEnabledListener(button);
        return button;
    }

    /**
     * Return a new Secondary method style button (grey).
     * 
     * @param text
     * @return the new Secondary button
     */
    public static JButton getNewSecondaryButton(String text) {
        JButton button = getNewButtonInternal(text);
        button.setBackground(BUTTON_SECONDARY_BG_COLOR);
        button.setForeground(BUTTON_SECONDARY_FONT_COLOR);
        setSecondaryButtonEnabledListener(button);
        return button;
    }

    /**
     * Return a new opaque button without painted border or content area.
     * 
     * @param text
     * @return the new button
     */
    private static JButton getNewButtonInternal(String text) {
        JButton button = new JButton(text);
        // Turning off content-area filling and making the button opaque lets Swing paint the plain
        // background colour instead of the look and feel's own button fill.
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(true);
        return button;
    }

    /**
     * Modify the Primary Button and set it to the enabled colour values.
     * 
     * @param primaryButton
     */
    private static void setPrimaryButtonEnabled(JButton primaryButton) {
        primaryButton.setBackground(BUTTON_PRIMARY_BG_COLOR);
        primaryButton.setForeground(BUTTON_PRIMARY_FONT_COLOR);
    }

    /**
     * Modify the Secondary Button and set it to the enabled colour values.
     * 
     * @param secondaryButton
     */
    private static void setSecondaryButtonEnabled(JButton secondaryButton) {
        secondaryButton.setBackground(BUTTON_SECONDARY_BG_COLOR);
        secondaryButton.setForeground(BUTTON_SECONDARY_FONT_COLOR);
    }

    /**
     * Modify the Button and set it to the disabled colour values.
     * 
     * @param button
     */
    private static void setButtonDisabled(JButton button) {
        button.setBackground(BUTTON_DISABLED_BG_COLOR);
        button.setForeground(BUTTON_DISABLED_FONT_COLOR);
    }

    /**
     * Set up the Property Change Listener for the button so that on enable and
     * disable the colour is reset.
     */
    private static void setPrimaryButtonEnabledListener(final JButton button) {
        button.addPropertyChangeListener("enabled", evt -> {
            // The "enabled" change fired by setEnabled carries a Boolean, and fires only when the
            // value actually changes.
            if ((Boolean) evt.getNewValue()) {
                setPrimaryButtonEnabled(button);
            } else {
                setButtonDisabled(button);
            }
        });
    }

    /**
     * Set up the Property Change Listener for the button so that on enable and
     * disable the colour is reset.
     */
    private static void setSecondaryButtonEnabledListener(final JButton button) {
        button.addPropertyChangeListener("enabled", evt -> {
            if ((Boolean) evt.getNewValue()) {
                setSecondaryButtonEnabled(button);
            } else {
                setButtonDisabled(button);
            }
        });
    }
}
