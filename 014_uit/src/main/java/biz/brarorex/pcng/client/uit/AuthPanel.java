/*
 * Builds the login form fields and reports what the user typed. The constructor fixes the mode
 * once: the server's global config chooses ID-number or username login and whether a PIN is
 * needed, and the client config can force username mode. The layout then shows either two or three
 * rows. AuthDialog reads the mode flags and the field values when OK is pressed.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class AuthPanel extends BaseAuthPanel {
    private JTextField _username;
    private JPasswordField _password;
    private final UserClientConfig _clientConfig;
    private boolean _authByIdNumber;
    private boolean _requirePin;
    private final ClientGlobalConfigFromServer _globalServerConfig;

    public AuthPanel(UserClientConfig clientConfig,
                     ClientGlobalConfigFromServer globalServerConfig) {
        super(clientConfig);

        _clientConfig = clientConfig;
        _globalServerConfig = globalServerConfig;

        // initComponents must run first, because layoutComponents adds the components it creates
        // to the form.
        initComponents();
        layoutComponents();
        _username.requestFocusInWindow();
    }

    private void initComponents() {
        // Fields
        _username = new JTextField();
        _password = new JPasswordField();

        initTtlComponents();
    }

    private void layoutComponents() {
        // Layout components using the Builder class
        _authByIdNumber = _globalServerConfig.isAuthByIdNumber();
        _requirePin = _globalServerConfig.isRequirePin();
        if (_clientConfig.isDisableAuthByIdNumber()) {
            _authByIdNumber = false;
        }

        // A password row appears in username mode, and in ID-number mode only when a PIN is
        // required. For example, ID number without a PIN gives false and the row is left out.
        boolean requirePass = !_authByIdNumber || _requirePin;
        String usernameLabel = _authByIdNumber ? "id-number" : "username";
        String passwordLabel = _authByIdNumber ? "pin" : "password";

        // Rows 1 and 7 grow and share any spare height, keeping the form vertically centred. Rows
        // 2, 4 and 6 hold label and field pairs, with 3dlu gap rows between them.
        FormLayout layout =
                new FormLayout(
                        "15dlu, right:max(pref;40dlu), 3dlu, max(pref;120dlu):grow, 20dlu",
                        "0dlu:grow, pref, 3dlu, pref, 3dlu, pref, 0dlu:grow");
        if (requirePass) {
            // Grouped rows get one common height. Without a password row only rows 2 and 4 are
            // used, and row 6 stays empty.
            layout.setRowGroups(new int[][] { { 2, 4, 6 } });
        } else {
            layout.setRowGroups(new int[][] { { 2, 4 } });
        }
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.setDefaultDialogBorder();

        builder.setRow(2);
        builder.setColumn(2);
        builder.append(format(usernameLabel), _username);
        // nextLine(2) skips the gap row, so the next pair lands two rows down.
        builder.nextLine(2);
        if (requirePass) {
            builder.setColumn(2);
            builder.append(format(passwordLabel), _password);
            builder.nextLine(2);
        }
        builder.setColumn(2);
        builder.append(format("remember-for"), this.ttlCombo);
    }

    public String getUsername() {
        return _username.getText();
    }

    public JComponent getUsernameField() {
        return _username;
    }

    public String getPassword() {
        // Builds a String from the field's characters. When the password row is left out, this
        // field is never added to the form.
        return new String(_password.getPassword());
    }

    public boolean isAuthByIdNumber() {
        return _authByIdNumber;
    }

    public boolean isRequirePin() {
        return _requirePin;
    }

}
