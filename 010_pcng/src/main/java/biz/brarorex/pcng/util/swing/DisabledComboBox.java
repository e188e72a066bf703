package biz.brarorex.pcng.util.swing;

import javax.swing.JComboBox;

/**
 * A combo box whose items can be disabled, as decided by a tester.
 */
public class DisabledComboBox extends JComboBox {
    /**
     * Constructor.
     */
    public DisabledComboBox(DisabledComboBoxItemTester tester) {
        super();

        // The renderer and the listener both depend on the tester, so it is checked before either
        // is created.
        if (tester == null)
            throw new IllegalArgumentException("A valid tester is required");

        // Set the renderer.
        setRenderer(new ComboBoxRenderer(tester));

        // Add the listener.
        addActionListener(new ComboListener(this, tester));
    }
}
