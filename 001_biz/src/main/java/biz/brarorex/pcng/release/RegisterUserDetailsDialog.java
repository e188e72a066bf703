/*
 * Modal dialog that asks for a PIN twice and holds it for the caller. layoutComponents builds a
 * form with a description and two password fields, plus an OK/Cancel bar. OK accepts the PIN only
 * when the trimmed value has at least four ASCII digits and matches the trimmed confirmation.
 * Otherwise it warns and keeps the dialog open. Cancel, and closing the window, clear the PIN
 * field. Every close path hides the owner's on-screen keyboard, which opens when either field is
 * clicked.
 */
package biz.brarorex.pcng.release;

import biz.brarorex.pcng.util.Messages;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Re-usable PIN details entry dialog.
 */
@SuppressWarnings("serial")
public class RegisterUserDetailsDialog extends JDialog {
    private JButton _okButton;

    private JButton _cancelButton;

    private JPasswordField _pinField;

    private JPasswordField _pinConfirmField;

    /**
     * Comes from the owner frame, so the owner and this dialog share one keyboard. Clicks on
     * either password field show it, and closeDialog hides it.
     */
    private final OnScreenKeyboard _osk;

    /**
     * Creates a new Pin Details dialog.
     * 
     * @param owner the parent frame
     */
    public RegisterUserDetailsDialog(ReleaseStationFrame owner) {
        super(owner, format("title"), true);
        _osk = owner._osk;
        layoutComponents();
    }

    private void layoutComponents() {
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());

        MouseAdapter oskLaunchAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                _osk.show();
            }
        };

        FormLayout layoutCenter = new FormLayout(
                "0dlu, right:max(pref;40dlu), 3dlu, max(pref;120dlu):grow, 0dlu",
                "0dlu:grow, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 0dlu:grow");
        // Rows 2, 4 and 6 hold the description, the PIN row and the confirmation row. Grouping
        // them gives all three the same height.
        layoutCenter.setRowGroups(new int[][] { { 2, 4, 6 } });

        JPanel centerPanel = new JPanel();

        DefaultFormBuilder builder = new DefaultFormBuilder(layoutCenter, centerPanel);
        builder.setDefaultDialogBorder();
        // Starting at row 2 and column 2 skips the zero-width spacer row and column that frame the
        // form.
        builder.setRow(2);
        builder.setColumn(2);

        // PIN/Password description
        JLabel descriptionLabel = new JLabel(format("detailed-description"));
        // Spans three columns (label, gap and field) so the description runs across the whole
        // form.
        builder.append(descriptionLabel, 3);

        // PIN/Password field
        builder.nextLine(2);
        // nextLine(2) moves past the 3dlu gap row. The column is reset so the label lands in the
        // right-aligned label column again.
        builder.setColumn(2);
        _pinField = new JPasswordField();
        _pinField.addMouseListener(oskLaunchAdapter);
        builder.append(format("pin-password"), _pinField);

        // PIN/Password confirmation field
        builder.nextLine(2);
        builder.setColumn(2);
        _pinConfirmField = new JPasswordField();
        _pinConfirmField.addMouseListener(oskLaunchAdapter);
        builder.append(format("pin-password-confirm"), _pinConfirmField);

        contentPanel.add(centerPanel, BorderLayout.CENTER);

        _okButton = new JButton(format("ok")); //$NON-NLS-1$
        _okButton.addActionListener(e -> okButtonPressed());

        _cancelButton = new JButton(format("cancel")); //$NON-NLS-1$
        _cancelButton.addActionListener(e -> cancelButtonPressed());

        // footer section - action buttons
        FormLayout layoutFooter = new FormLayout("pref:grow", "pref");

        JPanel buttonPanel = new JPanel();
        builder = new DefaultFormBuilder(layoutFooter, buttonPanel);
        builder.setDefaultDialogBorder();

        JPanel buttonPanelInner = ButtonBarFactory.buildOKCancelBar(_okButton, _cancelButton);

        builder.append(buttonPanelInner);

        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(contentPanel);

        // Pressing Enter anywhere in the dialog fires OK and runs the same validation.
        getRootPane().setDefaultButton(_okButton);

        pack();

        // The packed size becomes a minimum that the resize listener restores. For example, a
        // packed size of 300x200 resized to 250x220 becomes 300x220.
        final int minWidth = (int) getSize().getWidth();
        final int minHeight = (int) getSize().getHeight();
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                setSize(new Dimension(Math.max(minWidth, getWidth()), Math.max(minHeight, getHeight())));
            }
        });

        setLocationRelativeTo(null);

        // If clicked on "X" go to cancel state:
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing by the window frame takes the cancel path, so the PIN is cleared just as
                // with the Cancel button.
                cancelButtonPressed();
            }
        });
    }

    /**
     * Pin entered.
     * 
     * @return pin
     */
    public String getEnteredPIN() {
        // Trims the text the same way okButtonPressed does. After a cancel it returns an empty
        // string, because cancelButtonPressed clears the field.
        return new String(_pinField.getPassword()).trim();
    }

    protected void okButtonPressed() {
        String pin = new String(_pinField.getPassword()).trim();
        String pinConfirm = new String(_pinConfirmField.getPassword()).trim();

        // Checked on the trimmed text. " 1234 " passes as "1234", while "123" fails on length and
        // "12a4" fails on digits.
        if ((pin.length() < 4) || !isDigitsOnly(pin)) {
            // Error
            JOptionPane.showMessageDialog(this, format("pin-required"), format("message"), JOptionPane.WARNING_MESSAGE);

            _pinField.requestFocus();
            _pinField.selectAll();
            return;
        }

        // Both values are trimmed, so "1234" and "1234 " count as equal.
        if (!pin.equals(pinConfirm)) {
            // Error
            JOptionPane.showMessageDialog(this, format("pin-confirm-differs"), format("message"),
                    JOptionPane.WARNING_MESSAGE);

            _pinConfirmField.requestFocus();
            _pinConfirmField.selectAll();
            return;
        }

        // Carry on (pin ok)
        closeDialog();
    }

    private boolean isDigitsOnly(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Only the ASCII range '0' to '9' is accepted, so other Unicode digit characters are
            // rejected.
            if ((ch < '0') || (ch > '9')) {
                return false;
            }
        }
        return true;
    }

    private static String format(String key, String... args) {
        // Each key is prefixed with the class name, so "title" is looked up as
        // "RegisterUserDetailsDialog.title".
        String fullKey = "RegisterUserDetailsDialog." + key;
        return Messages.getString(RegisterUserDetailsDialog.class, fullKey, args);
    }

    protected void cancelButtonPressed() {
        // Only the PIN field is cleared; the confirmation field keeps its text.
        _pinField.setText(""); //$NON-NLS-1$
        closeDialog();
    }

    private void closeDialog() {
        // Hiding the keyboard here covers the OK path as well as both cancel paths.
        _osk.hide();
        setVisible(false);
    }
}
