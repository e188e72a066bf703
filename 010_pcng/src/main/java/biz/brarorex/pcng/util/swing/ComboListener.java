package biz.brarorex.pcng.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Keeps the combo on an enabled item by undoing any choice the tester reports as disabled.
 */
class ComboListener implements ActionListener {

    /** Stores a reference to the tester. */
    private DisabledComboBoxItemTester _tester;

    /** The combo with the disabled options. */
    private JComboBox _combo;

    /** The current selected item. */
    private Object _currentItem;

    /** Constructor. */
    ComboListener(JComboBox combo, DisabledComboBoxItemTester tester) {
        _tester = tester;
        _combo = combo;
        // Taken from the combo at construction and not checked against the tester.
        _currentItem = _combo.getSelectedItem();
    }

    /** Signaled when a different option is selected. */
    public void actionPerformed(ActionEvent e) {
        Object tempItem = _combo.getSelectedItem();

        if (_tester.isDisabled(tempItem)) {
            // Reverts to the last accepted item. With none remembered, the first entry is chosen.
            if (_currentItem != null)
                _combo.setSelectedItem(_currentItem);
            else
                _combo.setSelectedIndex(0);
        } else
            _currentItem = tempItem;
    }
}
