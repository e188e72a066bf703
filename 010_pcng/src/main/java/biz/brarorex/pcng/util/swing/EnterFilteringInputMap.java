package biz.brarorex.pcng.util.swing;

import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * An input map that ignores the Enter key and defers everything else to the component's own map.
 * Enter then reaches the window, e.g. a dialog's default button, instead of being used by the
 * component (a table would move to the next row).
 */
public class EnterFilteringInputMap extends InputMap {

    private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    private EnterFilteringInputMap(InputMap parent) {
        setParent(parent);
    }

    @Override
    public Object get(KeyStroke keyStroke) {
        if (ENTER.equals(keyStroke)) {
            return null;
        }
        return super.get(keyStroke);
    }

    /**
     * Puts the filter in front of the component's focused and ancestor-of-focused input maps.
     */
    public static void applyToComponent(JComponent component) {
        for (int condition : new int[] {JComponent.WHEN_FOCUSED, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}) {
            component.setInputMap(condition, new EnterFilteringInputMap(component.getInputMap(condition)));
        }
    }
}
