/*
 * Moves notification settings out of flat config properties and into settings, subscription and
 * subscriber tables, working on a connection supplied by the caller. upgrade runs six migrations
 * in a fixed order. The SMTP one writes one new property derived from the port and TLS flag. Each
 * of the others reads its old keys and inserts one settings row, one subscription row pointing at
 * it and one subscriber row per distinct address, then deletes those keys. Row ids come from hi
 * values in tbl_sequences. Every write branches on whether BootConfig reports Oracle, using
 * literal statements there and bound parameters elsewhere.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nonnull;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationSettingsUpgrader {
    private static final Logger logger = LoggerFactory.getLogger(NotificationSettingsUpgrader.class);

    /**
     * Old config keys that the migrations read and then delete.
     */
    static final String SMTP_ENABLE_TLS = "notify.smtp.enable-tls";
    static final String APP_LOG_ERROR_ENABLE = "notify.errors.app-log-error.enable";
    static final String APP_LOG_ERROR_MSG = "notify.errors.app-log-error.msg";
    static final String APP_LOG_ERROR_MAX_FREQUENCY_MINS = "notify.errors.app-log-error.max-frequency-mins";
    static final String APP_LOG_ERROR_RECIPIENTS = "notify.errors.app-log-error.recipients";
    static final String LICENSE_ERROR_ENABLE = "notify.errors.license.enable";
    static final String LICENSE_ERROR_RECIPIENTS = "notify.errors.license.recipients";
    static final String PENDING_REFUND_REQUEST_ENABLE = "notify.pending-refund-requests.enable";
    static final String PENDING_REFUND_REQUEST_MSG = "notify.pending-refund-requests.msg";
    static final String PENDING_REFUND_REQUEST_PERIOD = "notify.pending-refund-requests.period";
    static final String PENDING_REFUND_REQUEST_RECIPIENTS = "notify.pending-refund-requests.recipients";
    static final String PRINTER_ERROR_ENABLE = "notify.errors.printer.enable";
    static final String PRINTER_ERROR_MSG = "notify.errors.printer.msg";
    static final String PRINTER_ERROR_SECS_BEFORE_NOTIFY = "notify.errors.printer.secs-before-notify";
    static final String PRINTER_ERROR_RECIPIENTS = "notify.errors.printer.recipients";
    static final String LOW_TONER_ENABLE = "notify.toner-level.enable";
    static final String LOW_TONER_MSG = "notify.toner-level.msg";
    static final String LOW_TONER_LOW_LEVEL = "notify.toner-level.low-level";
    static final String LOW_TONER_MAX_AGE_DAYS = "notify.toner-level.max-age-days";
    static final String LOW_TONER_ONLY_SEND_IF_NEW = "notify.toner-level.only-send-if-new";
    static final String LOW_TONER_RECIPIENTS = "notify.toner-level.recipients";

    /**
     * Every read and write goes through this connection. No method here commits it or closes it.
     */
    private final Connection connection;
    /**
     * Used only when saving the new SMTP encryption property.
     */
    private final int currentSchemaVersion;

    public NotificationSettingsUpgrader(Connection connection, int currentSchemaVersion) {
        this.connection = connection;
        this.currentSchemaVersion = currentSchemaVersion;
    }

    /**
     * Returns the current hi value for the given name and then bumps the stored value by one.
     * Example: a stored 7 returns 7 and leaves 8. When no row exists yet, it returns 1 and inserts
     * 2, so the next call returns 2.
     */
    private static Number nextSequenceValue(Connection conn, String name, boolean isOracle) throws SQLException {
        String sql = "select sequence_next_hi_value from tbl_sequences where sequence_name = ?";
        Object[] params = new Object[] {name};
        QueryRunner runner = new QueryRunner();
        Number nextValue = runner.query(conn, sql, new ScalarHandler<>(), params);

        if (nextValue == null) {
            nextValue = 1;
            params = new Object[] {name, 2};
            sql = "insert into tbl_sequences (sequence_name, sequence_next_hi_value) values (?, ?)";
            runner.update(conn, sql, params);
        } else {
            if (isOracle) {
                logger.debug("Incrementing sequence for {} using statement.", name);
                sql = "update tbl_sequences set sequence_next_hi_value = sequence_next_hi_value + 1 where sequence_name = '" + name + "'";
                try (Statement statement = conn.createStatement()) {
                    statement.execute(sql);
                }
            } else {
                sql = "update tbl_sequences set sequence_next_hi_value = sequence_next_hi_value + 1 where sequence_name = ?";
                // params still holds only the sequence name from the select above, which matches
                // this statement's single placeholder.
                runner.update(conn, sql, params);
            }
        }

        return nextValue;
    }

    /**
     * Each step removes the keys it migrated. An exception stops the sequence and leaves the
     * earlier steps' changes on the connection.
     */
    public void upgrade() throws SQLException {
        upgradeSmtpProtocolEncryptionSettings();
        upgradeAppLogErrorNotificationSettings();
        upgradeLicenseErrorNotificationSettings();
        upgradePendingRefundRequestNotificationSettings();
        upgradePrinterErrorNotificationsSettings();
        upgradeLowTonerNotificationSettings();
    }

    void upgradeSmtpProtocolEncryptionSettings() throws SQLException {
        logger.info("Migrating deprecated {}.", SMTP_ENABLE_TLS);

        // The port key is read only to choose the method and is not removed.
        String smtpEnableTLS = readConfigProperty(SMTP_ENABLE_TLS);
        String smtpPort = readConfigProperty("notify.smtp.port");
        String encryptionMethod = "NONE";

        // Port 465 wins over the TLS flag. Port 465 with TLS Y gives SSL, port 587 with Y gives
        // TLS, and any other combination stays NONE.
        if ("465".equals(smtpPort)) {
            encryptionMethod = "SSL";
        } else if ("Y".equals(smtpEnableTLS)) {
            encryptionMethod = "TLS";
        }

        saveConfigProperty("notify.smtp.encryption-method", encryptionMethod);
        removeConfigProperty(SMTP_ENABLE_TLS);

        logger.info("Migration of deprecated {} to {} has been completed.", SMTP_ENABLE_TLS, "notify.smtp.encryption-method");
    }

    void upgradeAppLogErrorNotificationSettings() throws SQLException {
        logger.info("Migrating config keys: application log error notifications.");
        Number settingsId = createAppLogErrorSettings(
                readConfigPropertyAsBoolean(APP_LOG_ERROR_ENABLE),
                readConfigProperty(APP_LOG_ERROR_MSG),
                readConfigPropertyAsInt(APP_LOG_ERROR_MAX_FREQUENCY_MINS)
        );
        // A subscription is created even when the recipient list is empty, so every settings row
        // gets one.
        createAllPrintersSubscriptionWithSubscribers(settingsId, readConfigProperty(APP_LOG_ERROR_RECIPIENTS));

        removeConfigProperty(APP_LOG_ERROR_ENABLE);
        removeConfigProperty(APP_LOG_ERROR_MSG);
        removeConfigProperty(APP_LOG_ERROR_MAX_FREQUENCY_MINS);
        removeConfigProperty(APP_LOG_ERROR_RECIPIENTS);

        logger.info("Completed migrating config keys: application log error notifications.");
    }

    void upgradeLicenseErrorNotificationSettings() throws SQLException {
        logger.info("Migrating config keys: license error notifications.");
        // License errors carry only the enabled flag; message, threshold and the other columns are
        // left unwritten.
        Number settingsId = createLicenseErrorSettings(readConfigPropertyAsBoolean(LICENSE_ERROR_ENABLE));
        createAllPrintersSubscriptionWithSubscribers(settingsId, readConfigProperty(LICENSE_ERROR_RECIPIENTS));

        removeConfigProperty(LICENSE_ERROR_ENABLE);
        removeConfigProperty(LICENSE_ERROR_RECIPIENTS);
        logger.info("Completed migrating config keys: license error notifications.");
    }

    void upgradePendingRefundRequestNotificationSettings() throws SQLException {
        logger.info("Migrating config keys: pending refund request notifications.");
        // The old period string is stored unchanged as the schedule type.
        Number settingsId = createPendingRefundRequestSettings(
                readConfigPropertyAsBoolean(PENDING_REFUND_REQUEST_ENABLE),
                readConfigProperty(PENDING_REFUND_REQUEST_MSG),
                readConfigProperty(PENDING_REFUND_REQUEST_PERIOD)
        );
        createAllPrintersSubscriptionWithSubscribers(settingsId, readConfigProperty(PENDING_REFUND_REQUEST_RECIPIENTS));

        removeConfigProperty(PENDING_REFUND_REQUEST_ENABLE);
        removeConfigProperty(PENDING_REFUND_REQUEST_MSG);
        removeConfigProperty(PENDING_REFUND_REQUEST_PERIOD);
        removeConfigProperty(PENDING_REFUND_REQUEST_RECIPIENTS);
        logger.info("Completed migrating config keys: pending refund request notifications.");
    }

    void upgradePrinterErrorNotificationsSettings() throws SQLException {
        logger.info("Migrating config keys: printer error notifications.");
        // Integer division rounds down. Example: 150 seconds becomes 2 minutes, 59 becomes 0, and
        // a missing or unparsable value becomes 0.
        Number settingsId = createPrinterErrorSettings(
                readConfigPropertyAsBoolean(PRINTER_ERROR_ENABLE),
                readConfigProperty(PRINTER_ERROR_MSG),
                readConfigPropertyAsInt(PRINTER_ERROR_SECS_BEFORE_NOTIFY) / 60 // Old settings were seconds
        );
        createAllPrintersSubscriptionWithSubscribers(settingsId, readConfigProperty(PRINTER_ERROR_RECIPIENTS));

        removeConfigProperty(PRINTER_ERROR_ENABLE);
        removeConfigProperty(PRINTER_ERROR_MSG);
        removeConfigProperty(PRINTER_ERROR_SECS_BEFORE_NOTIFY);
        removeConfigProperty(PRINTER_ERROR_RECIPIENTS);
        logger.info("Completed migrating config keys: printer error notifications.");
    }

    void upgradeLowTonerNotificationSettings() throws SQLException {
        logger.info("Migrating config keys: low toner notifications.");
        // The cast truncates. Example: a stored 0.25 becomes a threshold of 25.
        Number settingsId = createLowTonerSettings(
                readConfigPropertyAsBoolean(LOW_TONER_ENABLE),
                readConfigProperty(LOW_TONER_MSG),
                // Old threshold settings was between 0 and 1, new settings in %
                (int)(readConfigPropertyAsDouble(LOW_TONER_LOW_LEVEL) * 100),
                readConfigPropertyAsInt(LOW_TONER_MAX_AGE_DAYS),
                readConfigPropertyAsBoolean(LOW_TONER_ONLY_SEND_IF_NEW)
        );
        createAllPrintersSubscriptionWithSubscribers(settingsId, readConfigProperty(LOW_TONER_RECIPIENTS));

        removeConfigProperty(LOW_TONER_ENABLE);
        removeConfigProperty(LOW_TONER_MSG);
        removeConfigProperty(LOW_TONER_LOW_LEVEL);
        removeConfigProperty(LOW_TONER_MAX_AGE_DAYS);
        removeConfigProperty(LOW_TONER_ONLY_SEND_IF_NEW);
        removeConfigProperty(LOW_TONER_RECIPIENTS);
        logger.info("Completed migrating config keys: low toner notifications.");
    }

    /**
     * Inserts the base row with id, type and Y/N flag, then writes each optional column separately
     * through updateSettings, which skips nulls. SQLExceptions are rethrown as
     * ApplicationException, so failures here reach the migration methods as that type rather than
     * as SQLException.
     */
    private Number createSettings(String typeName, boolean enabled, String messageTemplate, Integer threshold, String scheduleType, Integer maxAgeDays,
                                  Boolean onlySendIfNew) {
        try {
            // The Oracle choice comes from the BootConfig singleton, not from the connection
            // passed in.
            boolean isOracle = BootConfig.getInstance().getDatabaseType() == SupportedDatabases.ORACLE;

            String sql = "insert into tbl_notification_settings (id, type_name, enabled) values (?, ?, ?)";

            Number id = nextSequenceValue(connection, "tbl_notification_settings", isOracle);
            Object[] params = new Object[] {id, typeName, enabled ? "Y" : "N"};
            QueryRunner runner = new QueryRunner();

            // An insert that affects no rows is treated as a failure.
            if (runner.update(connection, sql, params) == 0) {
                throw new ApplicationException("Cannot create notification settings.");
            }

            // Values read through readConfigProperty are never null, so a missing message is
            // written as an empty string rather than skipped. Boxed int thresholds are likewise
            // always written, as 0 when missing.
            updateSettings(id, "message_template", messageTemplate, connection, isOracle);
            updateSettings(id, "threshold", threshold, connection, isOracle);
            updateSettings(id, "schedule_type", scheduleType, connection, isOracle);
            updateSettings(id, "max_age_days", maxAgeDays, connection, isOracle);
            // A null flag leaves the column unwritten; true becomes Y and false becomes N.
            updateSettings(id, "only_send_if_new", (onlySendIfNew == null ? null : (onlySendIfNew ? "Y" : "N")), connection, isOracle);

            return id;
        } catch (SQLException e) {
            throw new ApplicationException("Cannot create notification settings.", e);
        }
    }

    /**
     * column is put into the SQL text as given, so callers pass only fixed column names. A null
     * value writes nothing, which is how unused fields stay out of the row.
     */
    private void updateSettings(Number id, String column, Object value, Connection connection, boolean isOracle) throws SQLException {
        if (value == null) {
            return;
        }

        if (isOracle) {
            // Single quotes in the value are doubled to keep the SQL literal intact
            String sql = "update tbl_notification_settings set " + column + " = '" + String.valueOf(value).replace("'", "''")
                    + "' where id = " + id;
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        } else {
            // Value and id are bound as parameters, so no quoting is needed on this path.
            String sql = "update tbl_notification_settings set " + column + " = ? where id = ?";
            QueryRunner runner = new QueryRunner();
            runner.update(connection, sql, new Object[] {value, id});
        }
    }

    /**
     * Each type-specific wrapper sets the type_name and passes null for the fields its type does
     * not use, so those columns are never written.
     */
    private Number createLowTonerSettings(boolean enabled, String messageTemplate, Integer threshold, Integer maxAgeDays, Boolean onlySendIfNew) {
        return createSettings("LowToner", enabled, messageTemplate, threshold, null, maxAgeDays, onlySendIfNew);
    }

    private Number createLicenseErrorSettings(boolean enabled) {
        return createSettings("LicenseError", enabled, null, null, null, null, null);
    }

    private Number createAppLogErrorSettings(boolean enabled, String messageTemplate, Integer threshold) {
        return createSettings("AppLogError", enabled, messageTemplate, threshold, null, null, null);
    }

    private Number createPrinterErrorSettings(boolean enabled, String messageTemplate, Integer threshold) {
        return createSettings("PrinterError", enabled, messageTemplate, threshold, null, null, null);
    }

    private Number createPendingRefundRequestSettings(boolean enabled, String messageTemplate, String scheduleType) {
        return createSettings("PendingRefund", enabled, messageTemplate, null, scheduleType, null, null);
    }

    private void createAllPrintersSubscriptionWithSubscribers(Number settingsId, String commaSeparatedSubscriberEmails) {
        Number subscriptionId = createAllPrintersSubscription(settingsId);
        Splitter.on(',').omitEmptyStrings().trimResults().splitToList(commaSeparatedSubscriberEmails).stream()
                .distinct()
                .forEach(email -> createSubscriber(subscriptionId, email));
    }

    /**
     * Creates one subscription row linked to the settings id, with no other columns set, and
     * returns its sequence id.
     */
    private Number createAllPrintersSubscription(Number settingsId) {
        try {
            boolean isOracle = BootConfig.getInstance().getDatabaseType() == SupportedDatabases.ORACLE;
            Number id = nextSequenceValue(connection, "tbl_notification_subscription", isOracle);
            String sql = "insert into tbl_notification_subscription (id, notification_settings_id) values (? ,?)";
            Object[] params = new Object[] {id, settingsId};
            QueryRunner runner = new QueryRunner();

            if (runner.update(connection, sql, params) == 0) {
                throw new ApplicationException("Cannot create notification subscription.");
            }

            return id;
        } catch (SQLException e) {
            throw new ApplicationException("Cannot create notification subscription.", e);
        }
    }

    private void createSubscriber(Number subscriptionId, String email) {
        try {
            // Subscriber rows get no sequence id; they consist of only the subscription id and the
            // address.
            String sql = "insert into tbl_notification_subscriber (subscription_id, email) values (?, ?)";
            Object[] params = new Object[] {subscriptionId, email};
            QueryRunner runner = new QueryRunner();
            if (runner.update(connection, sql, params) == 0) {
                throw new ApplicationException("Cannot create notification subscriber.");
            }
        } catch (SQLException e) {
            throw new ApplicationException("Cannot create notification subscriber.", e);
        }
    }

    @Nonnull
    private String readConfigProperty(String name) throws SQLException {
        // A missing property comes back as an empty string, so callers never see null.
        return Strings.nullToEmpty(SchemaUtils.getConfigProperty(connection, name));
    }

    private int readConfigPropertyAsInt(String name) throws SQLException {
        String value = readConfigProperty(name);
        if (StringUtils.isEmpty(name)) {
            return 0;
        }

        // A value that does not parse as an int, including an empty one, gives 0.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double readConfigPropertyAsDouble(String name) throws SQLException {
        String value = readConfigProperty(name);
        if (StringUtils.isEmpty(name)) {
            return 0.0D;
        }

        // A value that does not parse as a double, including an empty one, gives 0.0.
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0D;
        }
    }

    private boolean readConfigPropertyAsBoolean(String name) throws SQLException {
        // Only an exact "Y" counts as true; "y", "yes" or "true" read as false.
        return "Y".equals(readConfigProperty(name));
    }

    void saveConfigProperty(String name, String value) throws SQLException {
        // Stores the value under the current schema version passed to the constructor.
        SchemaUtils.insertOrUpdateConfigProperty(connection, currentSchemaVersion, name, value);
    }

    void removeConfigProperty(String name) throws SQLException {
        SchemaUtils.removeConfigProperty(connection, name);
    }
}
