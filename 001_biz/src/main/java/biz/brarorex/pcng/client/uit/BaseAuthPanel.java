package biz.brarorex.pcng.client.uit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the login panels: message lookup and the optional "remember for" time-to-live combo.
 * Subclasses that show the combo call initTtlComponents before laying it out.
 */
public abstract class BaseAuthPanel extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(BaseAuthPanel.class);

    private static final String DEFAULT_TTL_VALUES = "1,5,15,30,60,-1";

    private final UserClientConfig _clientConfig;

    protected JComboBox<TTLValue> ttlCombo;

    protected BaseAuthPanel(UserClientConfig clientConfig) {
        _clientConfig = clientConfig;
    }

    /**
     * Builds the combo from the TTL values in minutes: client config first, then the server global
     * config, then the built-in list. -1 is "always", -2 "indefinitely" (remembered by cookie) and
     * 0 "this job only"; positive values become seconds.
     */
    protected void initTtlComponents() {
        String valuesStr = StringUtils.trimToEmpty(_clientConfig.getAuthTTLValues());
        if (valuesStr.isEmpty()) {
            valuesStr = StringUtils.trimToEmpty(_clientConfig.getServerGlobalConfig().getAuthTTLValues());
        }
        if (valuesStr.isEmpty()) {
            valuesStr = DEFAULT_TTL_VALUES;
        }
        logger.debug("Auth TTL values: {}", valuesStr);

        List<TTLValue> values = new ArrayList<>();
        for (String valueMinutes : valuesStr.split("\\s*,\\s*")) {
            try {
                int val = Integer.parseInt(valueMinutes);
                if (val == -1) {
                    values.add(new TTLValue(-1, format("always")));
                } else if (val == -2) {
                    values.add(new TTLValue(-2, format("indefinitely")));
                } else if (val == 0) {
                    values.add(new TTLValue(0, format("for-this-job-only")));
                } else if (val > 0) {
                    values.add(new TTLValue(val * 60, format("minutes", Integer.toString(val))));
                } else {
                    logger.debug("Unknown negative TTL value: {}", val);
                }
            } catch (NumberFormatException e) {
                logger.error("Unable to parse auth TTL value: {}", valueMinutes);
            }
        }
        ttlCombo = new JComboBox<>(values.toArray(new TTLValue[0]));

        // The default is in minutes too; negative defaults are the markers themselves.
        int authDefault = _clientConfig.getAuthTTLDefault() != null
                ? _clientConfig.getAuthTTLDefault()
                : _clientConfig.getServerGlobalConfig().getAuthTTLDefault();
        logger.debug("Auth TTL default: {}", authDefault);
        int defaultSeconds = authDefault < 0 ? authDefault : authDefault * 60;
        for (int i = 0; i < ttlCombo.getItemCount(); i++) {
            if (ttlCombo.getItemAt(i).seconds == defaultSeconds) {
                ttlCombo.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * The selected time to live: -1, -2, 0 or a number of seconds.
     */
    public int getTimeToLiveSeconds() {
        return ((TTLValue) ttlCombo.getSelectedItem()).seconds;
    }

    /**
     * Looks up "&lt;SimpleClassName&gt;.key" for the concrete panel class, e.g. "AuthPanel.username".
     */
    protected String format(String key, String... args) {
        return Messages.getString(getClass(), getClass().getSimpleName() + "." + key, args);
    }

    /**
     * Combo item; toString gives the label shown.
     */
    protected static final class TTLValue {
        private final int seconds;
        private final String description;

        TTLValue(int seconds, String description) {
            this.seconds = seconds;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
