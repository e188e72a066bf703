/*
 * Login form panel holding a username or ID-number field, an optional password or PIN field, and a
 * remember-for combo box of time-to-live values in seconds. TTL choices come from the client
 * config, then the server global config, then a built-in list. They are given in minutes, with -1,
 * -2 and 0 as special entries. ID-number and PIN mode follow the server global config unless the
 * client config disables them, and AuthDialog reads these flags and the typed values after
 * construction.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthPanel extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(AuthPanel.class);
    
    private JTextField _username;
    private JPasswordField _password;
    private JComboBox<TTLValue> _ttl;
    private final UserClientConfig _clientConfig;
    private boolean _authByIdNumber;
    private boolean _requirePin;
    private final ClientGlobalConfigFromServer _globalServerConfig;
    
    /**
     * initComponents must run before layoutComponents, which appends the fields it creates; the
     * ID-number and PIN flags are set only in layoutComponents.
     */
    public AuthPanel(UserClientConfig clientConfig, ClientGlobalConfigFromServer globalServerConfig) {
        _clientConfig = clientConfig;
        _globalServerConfig = globalServerConfig;
        initComponents();
        layoutComponents();
        
        // Request focus
        _username.requestFocusInWindow();
    }
    
    private void initComponents() {
        _username = new JTextField();
        _password = new JPasswordField();
        
        String valuesStr = StringUtils.trimToEmpty(_clientConfig.getAuthTTLValues());

        if (valuesStr.isEmpty()) {
            valuesStr = StringUtils.trimToEmpty(_clientConfig.getServerGlobalConfig().getAuthTTLValues());
        }

        if (valuesStr.isEmpty()) {
            logger.debug("using default ttl values");
            valuesStr = "1,5,15,30,60,-1";
        }
        
        logger.debug("Auth TTL values: {}", valuesStr);
        
        // Splitting on commas with optional surrounding whitespace turns "1, 5 ,15" into 1, 5 and
        // 15, which become entries of 60, 300 and 900 seconds. Unparseable items, and negatives
        // other than -1 and -2, are logged and left out.
        String[] valuesMinutes = valuesStr.split("\\s*,\\s*");
        List<TTLValue> values = new ArrayList<TTLValue>();
        for (String valuesMinute : valuesMinutes) {
            try {
                int val = Integer.parseInt(valuesMinute);
                if (val < 0) {
                    if (val == -1) {
                        values.add(new TTLValue(-1, format("always")));
                    } else if (val == -2) {
                        values.add(new TTLValue(-2, format("indefinitely")));
                    } else {
                        logger.debug("Unknown negative TTL value");
                    }
                } else if (val == 0) {
                    values.add(new TTLValue(0, format("for-this-job-only")));
                } else {
                    values.add(new TTLValue(val * 60, format("minutes", Integer.toString(val))));
                }
            } catch (Exception e) {
                logger.error("Unable to parse auth TTL value: {}", valuesMinute);
            }
        }

        // Built from a non-empty array, the combo box starts with its first entry selected, and
        // that entry stays selected when the default below matches nothing.
        _ttl = new JComboBox<TTLValue>(values.toArray(new TTLValue[]{}));

        // The client default wins over the server's. Negative defaults are compared directly with
        // stored seconds; others are minutes converted first, so a default of 15 selects the
        // 900-second entry.
        int authDefault;
        if (_clientConfig.getAuthTTLDefault() != null) {
            authDefault = _clientConfig.getAuthTTLDefault();
        } else {
            authDefault = _clientConfig.getServerGlobalConfig().getAuthTTLDefault();
        }

        logger.debug("Auth TTL default: {}", authDefault);
        if (authDefault < 0) {
            for (int i = 0; i < _ttl.getItemCount(); i++) {
                TTLValue v = _ttl.getItemAt(i);
                if (authDefault == v.getSeconds()) {
                    _ttl.setSelectedIndex(i);
                    break;
                }
            }
        } else {
            int defaultSeconds = authDefault * 60;
            for (int i = 0; i < _ttl.getItemCount(); i++) {
                TTLValue v = _ttl.getItemAt(i);
                if (v.getSeconds() == defaultSeconds) {
                    _ttl.setSelectedIndex(i);
                    break;
                }
            }
        }
    }
    
    private void layoutComponents() {
        _authByIdNumber = _globalServerConfig.isAuthByIdNumber();
        _requirePin = _globalServerConfig.isRequirePin();
        if (_clientConfig.isDisableAuthByIdNumber()) {
            _authByIdNumber = false;
        }
        // A password row appears for username login, and for ID-number login only when a PIN is
        // required.
        boolean requirePass = !_authByIdNumber || _requirePin;
        String usernameLabel = _authByIdNumber ? "id-number" : "username";
        String passwordLabel = _authByIdNumber ? "pin" : "password";
        
        
        // The two 0dlu:grow rows centre the fields vertically; rows 2, 4 and 6 hold the fields,
        // and the row groups give them equal height.
        FormLayout layout = new FormLayout("15dlu, right:max(pref;40dlu), 3dlu, max(pref;120dlu):grow, 20dlu",
                                           "0dlu:grow, pref, 3dlu, pref, 3dlu, pref, 0dlu:grow");
        if (requirePass) {
            layout.setRowGroups(new int[][] {{2,4,6}});
        } else {
            layout.setRowGroups(new int[][] {{2,4}});
        }
        
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.setDefaultDialogBorder();

        builder.setRow(2);
        builder.setColumn(2);
        builder.append(format(usernameLabel), _username);
        
        // nextLine(2) skips the 3dlu gap row to reach the next field row.
        builder.nextLine(2);

        if (requirePass) {
            builder.setColumn(2);
            builder.append(format(passwordLabel), _password);
            builder.nextLine(2);
        }
        
        builder.setColumn(2);
        builder.append(format("remember-for"), _ttl);
    }
    
    public String getUsername() {
        return _username.getText();
    }
    
    public String getPassword() {
        return new String(_password.getPassword());
    }

    public boolean isAuthByIdNumber() {
        return _authByIdNumber;
    }

    public boolean isRequirePin() {
        return _requirePin;
    }
    
    /**
     * Seconds of the selected entry: -1, -2, 0, or minutes times 60.
     */
    public int getTimeToLiveSeconds() {
        return ((TTLValue)_ttl.getSelectedItem()).getSeconds(); 
    }
    
    /**
     * Selects the first entry, in list order, whose seconds are at least secs. With entries 60,
     * 300 and 900 and secs 200 it picks 300; if none qualifies, the selection is unchanged.
     */
    public void setDefaultTTLSecs(int secs) {
        for (int i = 0; i < _ttl.getItemCount(); i++) {
            TTLValue v = _ttl.getItemAt(i);
            if (v.getSeconds() >= secs) {
                _ttl.setSelectedIndex(i);
                break;
            }
        }
    }
    
    private static String format(String key, String... args) {
        String fullKey = AuthPanel.class.getSimpleName() + "." + key;
        return Messages.getString(AuthPanel.class, fullKey, args);
    }
    
    /**
     * Combo box item pairing the stored seconds with the displayed text, which toString supplies
     * to the renderer.
     */
    private static class TTLValue {
        private int _seconds;
        private String _description;
        
        public TTLValue(int seconds, String description) {
            _seconds = seconds;
            _description = description;
        }
        
        public String getDescription() {
            return _description;
        }
        
        public void setDescription(String description) {
            _description = description;
        }
        
        public int getSeconds() {
            return _seconds;
        }
        
        public void setSeconds(int seconds) {
            _seconds = seconds;
        }
        
        @Override
        public String toString() {
            return _description;
        }
    }    
}
