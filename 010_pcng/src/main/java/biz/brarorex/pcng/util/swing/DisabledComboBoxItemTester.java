package biz.brarorex.pcng.util.swing;

/**
 * Decides which items of a DisabledComboBox are disabled.
 */
public interface DisabledComboBoxItemTester {

    /**
     * @return true if the item is shown greyed out and cannot be selected.
     */
    boolean isDisabled(Object item);
}
