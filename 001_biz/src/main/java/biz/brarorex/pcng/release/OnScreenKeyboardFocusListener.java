/*
 * Links a text field's focus events to an OnScreenKeyboard. Gaining focus always calls show, and
 * losing focus calls hide only when hideKeyboardOnFocusLost is set. The keyboard, the field name
 * and the flag are read through their getters when an event arrives, so a setter call takes effect
 * on the next focus event. The field name only labels the debug log lines, and the keyboard must
 * be non-null before any focus event arrives.
 */
package biz.brarorex.pcng.release;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Listener for on-screen keyboard
 * Responsible for showing the keyboard when a field gains focus and, if configured,
 * hiding the keyboard when the field loses focus.
 */
public class OnScreenKeyboardFocusListener implements FocusListener {
    
    protected static final Log logger = LogFactory.getLog(OnScreenKeyboardFocusListener.class);

    private OnScreenKeyboard onScreenKeyboard;
    private String fieldName;
    private boolean hideKeyboardOnFocusLost;

    public OnScreenKeyboard getOnScreenKeyboard() {
        return onScreenKeyboard;
    }

    public void setOnScreenKeyboard(OnScreenKeyboard onScreenKeyboard) {
        this.onScreenKeyboard = onScreenKeyboard;
    }

    public boolean isHideKeyboardOnFocusLost() {
        return hideKeyboardOnFocusLost;
    }

    public void setHideKeyboardOnFocusLost(boolean hideKeyboardOnFocusLost) {
        this.hideKeyboardOnFocusLost = hideKeyboardOnFocusLost;
    }

    public OnScreenKeyboardFocusListener(OnScreenKeyboard onScreenKeyboard, String fieldName, boolean hideKeyboardOnFocusLost) {
        super();
        this.onScreenKeyboard = onScreenKeyboard;
        this.fieldName = fieldName;
        this.hideKeyboardOnFocusLost = hideKeyboardOnFocusLost;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public void focusGained(FocusEvent event) {

        logger.debug(getFieldName() + " entry field - focus gained");

        // show does nothing when a keyboard process with the same name is already running, so
        // repeated focus gains do not start a second one.
        getOnScreenKeyboard().show();
    }

    @Override
    public void focusLost(FocusEvent event) {

        logger.debug(getFieldName() + " entry field - focus lost");
        // With this flag off, the keyboard stays open while focus moves between fields.
        if (isHideKeyboardOnFocusLost()) {
            getOnScreenKeyboard().hide();
        }
    }
}
