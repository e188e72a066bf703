/*
 * Builds the credential form used by AuthDialog and turns the chosen remember-time into seconds.
 * At construction it reads the TTL choices and the default, first from the client config and then
 * from the server config, and fills the combo box. It then lays out the fields according to
 * whether ID-number login and a PIN apply. AuthDialog reads the getters when OK is pressed.
 * isAuthByIdNumber and isRequirePin are meaningful only after layoutComponents, which the
 * constructor runs.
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthPanel extends JPanel {

    private static final Log logger = LogFactory.getLog(AuthPanel.class);

    private JTextField _username;
    private JPasswordField _password;
    private JComboBox _ttl;

    private UserClientConfig _clientConfig;
    /**
     * Set in layoutComponents from the server config, and forced to false when the client config
     * disables ID-number login.
     */
    private boolean _authByIdNumber;
    private boolean _requirePin;
    private ClientGlobalConfigFromServer _globalServerConfig;

    public AuthPanel(final UserClientConfig clientConfig, final ClientGlobalConfigFromServer globalServerConfig) {
        super();
        _clientConfig = clientConfig;
        _globalServerConfig = globalServerConfig;
        initComponents();
        layoutComponents();
        _username.requestFocusInWindow();
    }

    private void initComponents() {
        _username = new JTextField();
        _password = new JPasswordField();

        // The client config list is used first, then the server config list, then a built-in list;
        // a blank list counts as missing.
        String valuesStr = StringUtils.trimToEmpty(_clientConfig.getAuthTTLValues());
        if (valuesStr.length() == 0) {
            valuesStr = StringUtils.trimToEmpty(_clientConfig.getServerGlobalConfig().getAuthTTLValues());
        }
        if (valuesStr.length() == 0) {
            logger.debug("using default ttl values");
            valuesStr = "1,5,15,30,60,-1";
        }
        logger.debug("Auth TTL values: " + valuesStr);
        // Minutes separated by commas, with spaces around the commas ignored: "5, 0,-2" gives 5, 0
        // and -2.
        String[] valuesMinutes = valuesStr.split("\\s*,\\s*");
        List<TTLValue> values = new ArrayList<TTLValue>();
        for (int i = 0; i < valuesMinutes.length; i++) {
            try {
                int val = Integer.parseInt(valuesMinutes[i]);
                // -1 and -2 are kept as raw sentinels and other negative values are dropped. 0
                // means this job only. Positive minutes become seconds, so 15 becomes 900, and the
                // built-in list yields 60, 300, 900, 1800, 3600 and -1.
                if (val < 0) {
                    if (val == -1) {
                        values.add(new TTLValue(-1, format("always")));
                    }
                    else if (val == -2) {
                        values.add(new TTLValue(-2, format("indefinitely")));
                    }
                    else {
                        logger.debug("Unknown negative TTL value");
                    }
                }
                else if (val == 0) {
                    values.add(new TTLValue(0, format("for-this-job-only")));
                }
                else {
                    values.add(new TTLValue(val * 60, format("minutes", Integer.toString(val))));
                }
            }
            catch (Exception e) {
                // An entry that cannot be parsed is skipped, and the rest of the list is still
                // used.
                logger.error("Unable to parse auth TTL value: " + valuesMinutes[i]);
            }
        }
        _ttl = new JComboBox(values.toArray());
        int authDefault;
        // The client default wins when set; otherwise the server default is unboxed.
        if (_clientConfig.getAuthTTLDefault() != null) {
            authDefault = _clientConfig.getAuthTTLDefault();
        }
        else {
            authDefault = _clientConfig.getServerGlobalConfig().getAuthTTLDefault();
        }
        logger.debug("Auth TTL default: " + authDefault);
        // A negative default is a sentinel and is compared unscaled. A non-negative default is in
        // minutes, so 30 selects the 1800 entry and 0 selects the this-job entry. If nothing
        // matches, the combo keeps its first item selected.
        if (authDefault < 0) {
            for (int i = 0; i < _ttl.getItemCount(); i++) {
                TTLValue v = (TTLValue)_ttl.getItemAt(i);
                if (authDefault == v.getSeconds()) {
                    _ttl.setSelectedIndex(i);
                    return;
                }
            }
        }
        else {
            int defaultSeconds = authDefault * 60;
            for (int i = 0; i < _ttl.getItemCount(); i++) {
                TTLValue v = (TTLValue)_ttl.getItemAt(i);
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
        // The client config can turn ID-number login off, but it cannot turn it on.
        if (_clientConfig.isDisableAuthByIdNumber()) {
            _authByIdNumber = false;
        }

        // The password or PIN row is left out only in ID-number mode without a PIN; the row group
        // and the builder steps below then skip it.
        boolean requirePass = !_authByIdNumber || _requirePin;
        String usernameLabel = _authByIdNumber ? "id-number" : "username";
        String passwordLabel = _authByIdNumber ? "pin" : "password";

        // Columns are a left margin, a right-aligned label, a gap, a growing field and a right
        // margin. Growing spacer rows above and below centre the content rows, which are separated
        // by gap rows.
        FormLayout layout =
            new FormLayout(
                    "15dlu, right:max(pref;40dlu), 3dlu, max(pref;120dlu):grow, 20dlu",
            "0dlu:grow, pref, 3dlu, pref, 3dlu, pref, 0dlu:grow");
        if (requirePass) {
            // Row groups give the content rows equal height, and the group lists only the rows
            // actually filled.
            layout.setRowGroups(new int[][] {{2, 4, 6}});
        }
        else {
            layout.setRowGroups(new int[][] {{2, 4}});
        }
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.setDefaultDialogBorder();

        // Starting at row 2, column 2 skips the top spacer and the left margin; each nextLine(2)
        // steps over a gap row.
        builder.setRow(2);
        builder.setColumn(2);
        builder.append(format(usernameLabel), _username);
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
     * Returns a sentinel (-1, -2 or 0) or a count of seconds; AuthDialog checks for -2 to decide
     * whether to save the cookie.
     */
    public int getTimeToLiveSeconds() {
        return ((TTLValue)_ttl.getSelectedItem()).getSeconds();
    }

    /**
     * Selects the first entry, in list order, whose seconds are at least secs. Entries stay in
     * config order and are not sorted. If none qualifies, the selection is unchanged.
     */
    public void setDefaultTTLSecs(final int secs) {
        for (int i = 0; i < _ttl.getItemCount(); i++) {
            TTLValue v = (TTLValue)_ttl.getItemAt(i);
            if (v.getSeconds() >= secs) {
                _ttl.setSelectedIndex(i);
                break;
            }
        }
    }

    private static String format(final String key, final String... args) {
        String fullKey = AuthPanel.class.getSimpleName() + "." + key;
        return Messages.getString(AuthPanel.class, fullKey, args);
    }

    /**
     * Pairs the seconds sent to the server with the label shown in the combo; toString returns the
     * label, so JComboBox displays it.
     */
    private static class TTLValue {
        private int _seconds;
        private String _description;

        public TTLValue(final int seconds, final String description) {
            _seconds = seconds;
            _description = description;
        }
        /**
         * @return the description
         */
        public String getDescription() {
            return _description;
        }

        /**
         * @param description the description to set
         */
        public void setDescription(String description) {
            this._description = description;
        }

        /**
         * @return the seconds
         */
        public int getSeconds() {
            return _seconds;
        }

        /**
         * @param seconds the seconds to set
         */
        public void setSeconds(int seconds) {
            this._seconds = seconds;
        }

        public String toString() {
            return _description;
        }

    }
}
