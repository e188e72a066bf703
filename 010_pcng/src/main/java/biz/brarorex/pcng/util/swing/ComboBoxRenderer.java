/*
 * Serves as a combo box's list renderer. It asks the tester about each item and draws disabled
 * items grey and without highlight.
 */
package biz.brarorex.pcng.util.swing;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Renders the items the tester reports as disabled in the disabled text colour, and never as
 * selected.
 */
class ComboBoxRenderer extends BasicComboBoxRenderer {

    private final DisabledComboBoxItemTester _tester;

    ComboBoxRenderer(DisabledComboBoxItemTester tester) {
        _tester = tester;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        boolean disabled = _tester.isDisabled(value);
        // Passing false for isSelected on a disabled item keeps the selection highlight off it.
        Component c = super.getListCellRendererComponent(list, value, index, isSelected && !disabled, cellHasFocus);
        if (disabled) {
            // This is set after the parent call, which sets the colours afresh on each call. The
            // grey therefore overrides those colours and does not carry over to later enabled
            // items.
            c.setForeground(UIManager.getColor("Label.disabledForeground"));
        }
        return c;
    }
}
