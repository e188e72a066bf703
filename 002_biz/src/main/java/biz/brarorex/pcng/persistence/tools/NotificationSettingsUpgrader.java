/*
 * Moves notification settings out of flat config properties and into the notification settings,
 * subscription and subscriber tables, then deletes the old keys. `upgrade` runs six migrations in
 * a fixed order. Five of them read their legacy keys through the config-property helpers, insert
 * one settings row with `createSettings`, and attach an all-printers subscription that lists the
 * recipient emails. All queries run on the single `Connection` given to the constructor. New ids
 * come from `nextSequenceValue`, which keeps its counters in `tbl_sequences`. Each migration reads
 * all of its keys before removing them, because a removed key would be read back as an empty
 * string.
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

/**
 * Migrations of notification settings from config properties to db tables.
 */
public class NotificationSettingsUpgrader {

    private static final Logger logger = LoggerFactory.getLogger(NotificationSettingsUpgrader.class);
    /**
     * Legacy config keys that the migrations read and then remove; any key that is absent is read
     * as an empty string, so it becomes false, 0 or "" in the new settings.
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
     * Shared by every query in the class; statements here are only executed on it, and transaction
     * handling is left to the caller.
     */
    private final Connection connection;
    /**
     * Used only when `saveConfigProperty` writes the new SMTP encryption key.
     */
    private final int currentSchemaVersion;

    public NotificationSettingsUpgrader(Connection connection, int currentSchemaVersion) {
        this.connection = connection;
        this.currentSchemaVersion = currentSchemaVersion;
    }

    /**
     * Returns the next id for the named table and advances the counter stored in `tbl_sequences`.
     * If no row exists yet, it returns 1 and stores 2. Otherwise it returns the stored value and
     * adds one to it, so a stored 7 yields 7 and leaves 8.
     */
    private static Number nextSequenceValue(
            Connection conn,
            String name,
            boolean isOracle) throws SQLException {

        // Scalar query
        String sql = ""
                + "select sequence_next_hi_value "
                + "from tbl_sequences "
                + "where sequence_name = ?";

        Object[] params = {name};

        QueryRunner runner = new QueryRunner();
        Number nextValue = runner.query(conn, sql, new ScalarHandler<>(), params);
        // No counter row exists for this name yet, so the sequence is seeded here.
        if (nextValue == null) {

            // base 1
            nextValue = 1;

            // add 2 as the next val
            params = new Object[] {name, 2};

            // insert
            sql = "" +
                    "insert into tbl_sequences " +
                    "(sequence_name, sequence_next_hi_value) " +
                    "values (?, ?)";
            // Stores 2 so that the next caller, taking the else branch, receives 2.
            runner.update(conn, sql, params);

        } else {
            // increment
            if (isOracle) {
                // On Oracle the increment runs as a plain `Statement` with the sequence name
                // written into the SQL text.
                logger.debug("Incrementing sequence for {} using statement.", name);
                String query = "update tbl_sequences set sequence_next_hi_value = sequence_next_hi_value + 1 where sequence_name = '" + name + "'";
                try (Statement statement = conn.createStatement()) {
                    statement.execute(query);
                }
            } else {
                // `params` still holds `{name}` from the select, which fills this statement's
                // single placeholder.
                sql = "update tbl_sequences set sequence_next_hi_value = sequence_next_hi_value + 1 where sequence_name = ?";
                runner.update(conn, sql, params);
            }
        }

        // This is the value read before the increment (or 1 on first use), not the incremented
        // one.
        return nextValue;
    }

    /**
     * The SMTP step runs first and writes a config key instead of a table row. The other five
     * steps each create one settings row plus one subscription, and they do not depend on each
     * other's results.
     */
    public void upgrade() throws SQLException {
        upgradeSmtpProtocolEncryptionSettings();
        upgradeAppLogErrorNotificationSettings();
        upgradeLicenseErrorNotificationSettings();
        upgradePendingRefundRequestNotificationSettings();
        upgradePrinterErrorNotificationsSettings();
        upgradeLowTonerNotificationSettings();
    }

    /**
     * Replaces the TLS flag with an encryption method derived from the SMTP port and the flag.
     * Port "465" gives SSL whatever the flag says, otherwise a flag of exactly "Y" gives TLS, and
     * anything else gives NONE.
     */
    void upgradeSmtpProtocolEncryptionSettings() throws SQLException {
        logger.info("Migrating deprecated {}.", SMTP_ENABLE_TLS);

        String smtpEnableTLS = readConfigProperty(SMTP_ENABLE_TLS);
        String smtpPort = readConfigProperty("notify.smtp.port");
        String encryptionMethod = "NONE";
        // Compared as a string, so a port stored with spaces, such as " 465", does not match.
        if ("465".equals(smtpPort)) {
            encryptionMethod = "SSL";
        } else if ("Y".equals(smtpEnableTLS)) {
            encryptionMethod = "TLS";
        }
        saveConfigProperty("notify.smtp.encryption-method", encryptionMethod);
        // Only the TLS flag is removed; `notify.smtp.port` stays in place.
        removeConfigProperty(SMTP_ENABLE_TLS);

        logger.info("Migration of deprecated {} to {} has been completed.", SMTP_ENABLE_TLS, "notify.smtp.encryption-method");
    }

    void upgradeAppLogErrorNotificationSettings() throws SQLException {

        logger.info("Migrating config keys: application log error notifications.");

        // The max-frequency minutes become the settings threshold; a blank or non-numeric value
        // becomes 0.
        Number settingsId = createAppLogErrorSettings(
                readConfigPropertyAsBoolean(APP_LOG_ERROR_ENABLE),
                readConfigProperty(APP_LOG_ERROR_MSG),
                readConfigPropertyAsInt(APP_LOG_ERROR_MAX_FREQUENCY_MINS));

        createAllPrintersSubscriptionWithSubscribers(
                settingsId,
                readConfigProperty(APP_LOG_ERROR_RECIPIENTS));

        // Removal happens only after the row and subscription exist. A thrown exception leaves the
        // old keys in place.
        removeConfigProperty(APP_LOG_ERROR_ENABLE);
        removeConfigProperty(APP_LOG_ERROR_MSG);
        removeConfigProperty(APP_LOG_ERROR_MAX_FREQUENCY_MINS);
        removeConfigProperty(APP_LOG_ERROR_RECIPIENTS);

        logger.info("Completed migrating config keys: application log error notifications.");
    }

    void upgradeLicenseErrorNotificationSettings() throws SQLException {

        logger.info("Migrating config keys: license error notifications.");

        // License error settings carry only the enabled flag; every optional column stays unset.
        Number settingsId = createLicenseErrorSettings(
                readConfigPropertyAsBoolean(LICENSE_ERROR_ENABLE));

        createAllPrintersSubscriptionWithSubscribers(
                settingsId,
                readConfigProperty(LICENSE_ERROR_RECIPIENTS));

        removeConfigProperty(LICENSE_ERROR_ENABLE);
        removeConfigProperty(LICENSE_ERROR_RECIPIENTS);

        logger.info("Completed migrating config keys: license error notifications.");
    }

    void upgradePendingRefundRequestNotificationSettings() throws SQLException {

        logger.info("Migrating config keys: pending refund request notifications.");

        // The period string is stored unchanged as the schedule type.
        Number settingsId = createPendingRefundRequestSettings(
                readConfigPropertyAsBoolean(PENDING_REFUND_REQUEST_ENABLE),
                readConfigProperty(PENDING_REFUND_REQUEST_MSG),
                readConfigProperty(PENDING_REFUND_REQUEST_PERIOD));

        createAllPrintersSubscriptionWithSubscribers(
                settingsId,
                readConfigProperty(PENDING_REFUND_REQUEST_RECIPIENTS));

        removeConfigProperty(PENDING_REFUND_REQUEST_ENABLE);
        removeConfigProperty(PENDING_REFUND_REQUEST_MSG);
        removeConfigProperty(PENDING_REFUND_REQUEST_PERIOD);
        removeConfigProperty(PENDING_REFUND_REQUEST_RECIPIENTS);

        logger.info("Completed migrating config keys: pending refund request notifications.");
    }

    void upgradePrinterErrorNotificationsSettings() throws SQLException {

        logger.info("Migrating config keys: printer error notifications.");

        // The seconds are converted to whole minutes by integer division, so 90 becomes 1 and 59
        // becomes 0.
        Number settingsId = createPrinterErrorSettings(
                readConfigPropertyAsBoolean(PRINTER_ERROR_ENABLE),
                readConfigProperty(PRINTER_ERROR_MSG),
                readConfigPropertyAsInt(PRINTER_ERROR_SECS_BEFORE_NOTIFY) / 60);

        createAllPrintersSubscriptionWithSubscribers(
                settingsId,
                readConfigProperty(PRINTER_ERROR_RECIPIENTS));

        removeConfigProperty(PRINTER_ERROR_ENABLE);
        removeConfigProperty(PRINTER_ERROR_MSG);
        removeConfigProperty(PRINTER_ERROR_SECS_BEFORE_NOTIFY);
        removeConfigProperty(PRINTER_ERROR_RECIPIENTS);

        logger.info("Completed migrating config keys: printer error notifications.");
    }

    void upgradeLowTonerNotificationSettings() throws SQLException {

        logger.info("Migrating config keys: low toner notifications.");

        // The low level is stored as a fraction and converted to a percentage truncated to an int,
        // so 0.155 becomes 15.
        Number settingsId = createLowTonerSettings(
                readConfigPropertyAsBoolean(LOW_TONER_ENABLE),
                readConfigProperty(LOW_TONER_MSG),
                Double.valueOf(readConfigPropertyAsDouble(LOW_TONER_LOW_LEVEL) * 100).intValue(),
                readConfigPropertyAsInt(LOW_TONER_MAX_AGE_DAYS),
                readConfigPropertyAsBoolean(LOW_TONER_ONLY_SEND_IF_NEW));

        createAllPrintersSubscriptionWithSubscribers(
                settingsId,
                readConfigProperty(LOW_TONER_RECIPIENTS));

        removeConfigProperty(LOW_TONER_ENABLE);
        removeConfigProperty(LOW_TONER_MSG);
        removeConfigProperty(LOW_TONER_LOW_LEVEL);
        removeConfigProperty(LOW_TONER_MAX_AGE_DAYS);
        removeConfigProperty(LOW_TONER_ONLY_SEND_IF_NEW);
        removeConfigProperty(LOW_TONER_RECIPIENTS);

        logger.info("Completed migrating config keys: low toner notifications.");
    }

    /**
     * Inserts the mandatory columns (id, type, Y/N enabled) first. Each optional column is then
     * set with a separate update, skipped when its value is null. Any SQLException is wrapped in
     * an ApplicationException, so callers see an unchecked failure and no partial id.
     */
    private Number createSettings(
            final String typeName,
            final boolean enabled,
            final String messageTemplate,
            final Integer threshold,
            final String scheduleType,
            final Integer maxAgeDays,
            final Boolean onlySendIfNew) {

        try {
            // Chooses between the Oracle statement paths in `nextSequenceValue` and
            // `updateSettings` and the parameterised paths used for every other database type.
            final boolean isOracle = BootConfig.getInstance().getDatabaseType().equals("Oracle");

            // Write the basic settings row to tbl_notification_settings.
            String sql =
                    "insert into tbl_notification_settings " +
                            "(id, type_name, enabled) " +
                            "values " +
                            "(?, ?, ?)";

            // The id is reserved before the insert, so a failed insert still uses up a sequence
            // value.
            Number id = nextSequenceValue(connection, "tbl_notification_settings", isOracle);

            Object[] params = new Object[] {
                    id,
                    typeName,
                    enabled ? "Y" : "N",
            };

            QueryRunner runner = new QueryRunner();
            // A zero row count is treated as failure even when no SQLException was raised.
            if (runner.update(connection, sql, params) == 0) {
                throw new ApplicationException("Cannot create notification settings.");
            }

            // Write the other optional properties to tbl_notification_settings.
            updateSettings(
                    id,
                    "message_template",
                    messageTemplate,
                    connection,
                    isOracle);

            updateSettings(
                    id,
                    "threshold",
                    threshold,
                    connection,
                    isOracle);

            updateSettings(
                    id,
                    "schedule_type",
                    scheduleType,
                    connection,
                    isOracle);

            updateSettings(
                    id,
                    "max_age_days",
                    maxAgeDays,
                    connection,
                    isOracle);

            // The nullable Boolean is mapped to Y/N. Null stays null, so this column is left
            // untouched for every type except LowToner.
            updateSettings(
                    id,
                    "only_send_if_new",
                    onlySendIfNew == null ? null : (onlySendIfNew ? "Y" : "N"),
                    connection,
                    isOracle);

            return id;

        } catch (SQLException e) {
            // Also wraps failures from `nextSequenceValue` and from the optional-column updates.
            throw new ApplicationException("Cannot create notification settings.", e);
        }
    }

    /**
     * Sets one column of an existing settings row, or does nothing when the value is null. The
     * column name is concatenated into the SQL, so callers pass only fixed column names.
     */
    private void updateSettings(
            final Number id,
            final String column,
            final Object value,
            final Connection connection,
            final boolean isOracle) throws SQLException {
        if (value != null) {
            final String sql;
            final QueryRunner runner;
            // Oracle gets the value as a quoted string literal, so numbers such as a threshold are
            // written as text, like '15'.
            if (isOracle) {
                // the value is inlined as a literal, so embedded quotes must be escaped
                sql = "update tbl_notification_settings set "
                        + column
                        + " = '"
                        + String.valueOf(value).replace("'", "''")
                        + "' where id = "
                        + id;
                try (Statement statement = connection.createStatement()) {
                    statement.execute(sql);
                }
            } else {
                sql = "update tbl_notification_settings set "
                        + column
                        + " = ? where id = ?";
                runner = new QueryRunner();
                // The value and id bind to the two placeholders in order.
                runner.update(connection, sql, value, id);
            }
        }
    }

    /**
     * The five create methods differ only in which optional columns they pass to `createSettings`;
     * each returns the new settings id.
     */
    private Number createLowTonerSettings(
            final boolean enabled,
            final String messageTemplate,
            final Integer threshold,
            final Integer maxAgeDays,
            final Boolean onlySendIfNew) {

        return createSettings(
                "LowToner",
                enabled,
                messageTemplate,
                threshold,
                null,
                maxAgeDays,
                onlySendIfNew);
    }

    private Number createLicenseErrorSettings(final boolean enabled) {

        return createSettings(
                "LicenseError",
                enabled,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * For this type, `threshold` holds the maximum notification frequency in minutes.
     */
    private Number createAppLogErrorSettings(
            final boolean enabled,
            final String messageTemplate,
            final Integer threshold) {

        return createSettings(
                "AppLogError",
                enabled,
                messageTemplate,
                threshold,
                null,
                null,
                null);
    }

    /**
     * For this type, `threshold` holds the delay in whole minutes.
     */
    private Number createPrinterErrorSettings(
            final boolean enabled,
            final String messageTemplate,
            final Integer threshold) {

        return createSettings(
                "PrinterError",
                enabled,
                messageTemplate,
                threshold,
                null,
                null,
                null);
    }

    /**
     * The only type that sets `schedule_type`; it has no threshold.
     */
    private Number createPendingRefundRequestSettings(
            final boolean enabled,
            final String messageTemplate,
            final String scheduleType) {

        return createSettings(
                "PendingRefund",
                enabled,
                messageTemplate,
                null,
                scheduleType,
                null,
                null);
    }

    /**
     * The subscription is created even when the recipient list is empty, leaving it with no
     * subscribers. Entries are split on commas, trimmed, stripped of blanks and exact duplicates,
     * so "a@x, ,b@x,a@x" yields a@x and b@x.
     */
    private void createAllPrintersSubscriptionWithSubscribers(
            final Number settingsId,
            final String commaSeparatedSubscriberEmails) {

        Number subscriptionId = createAllPrintersSubscription(settingsId);

        // `distinct` runs after trimming, so " a@x" and "a@x" collapse to one entry, but "A@x" and
        // "a@x" remain two.
        Splitter.on(',')
                .omitEmptyStrings()
                .trimResults()
                .splitToList(commaSeparatedSubscriberEmails)
                .stream()
                .distinct()
                .forEach(email -> createSubscriber(subscriptionId, email));
    }

    /**
     * Creates one subscription row linked to the settings id and returns its id from the same
     * sequence mechanism used for settings.
     */
    private Number createAllPrintersSubscription(final Number settingsId) {

        try {
            final boolean isOracle = BootConfig.getInstance().getDatabaseType().equals("Oracle");
            Number id = nextSequenceValue(connection, "tbl_notification_subscription", isOracle);

            String sql =
                    "insert into tbl_notification_subscription " +
                            "(id, notification_settings_id) " +
                            "values " +
                            "(? ,?)";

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

    /**
     * Inserts one email row under a subscription; a zero update count or an SQLException becomes
     * an ApplicationException.
     */
    private void createSubscriber(final Number subscriptionId, final String email) {

        try {
            String sql =
                    "insert into tbl_notification_subscriber " +
                            "(subscription_id, email) " +
                            "values " +
                            "(?, ?)";

            Object[] params = new Object[] {subscriptionId, email};

            QueryRunner runner = new QueryRunner();
            if (runner.update(connection, sql, params) == 0) {
                throw new ApplicationException("Cannot create notification subscriber.");
            }

        } catch (SQLException e) {
            throw new ApplicationException("Cannot create notification subscriber.", e);
        }
    }

    /**
     * A missing property comes back as "" rather than null, which lets the typed readers and the
     * recipient splitter work without null checks.
     */
    @Nonnull
    private String readConfigProperty(final String name) throws SQLException {

        return Strings.nullToEmpty(SchemaUtils.getConfigProperty(connection, name));
    }

    /**
     * Returns 0 for an empty or non-numeric value, because `parseInt` throws on "" and the catch
     * handles it.
     */
    private int readConfigPropertyAsInt(final String name) throws SQLException {
        String value = readConfigProperty(name);
        if (StringUtils.isEmpty(name)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns 0 for an empty or unparsable value, as in `readConfigPropertyAsInt`.
     */
    private double readConfigPropertyAsDouble(final String name) throws SQLException {
        String value = readConfigProperty(name);
        if (StringUtils.isEmpty(name)) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only an exact "Y" is true; "y", "yes" or an empty value are false.
     */
    private boolean readConfigPropertyAsBoolean(final String name) throws SQLException {
        return "Y".equals(readConfigProperty(name));
    }

    /**
     * Inserts the property or updates its value, tagging it with the schema version given to the
     * constructor.
     */
    void saveConfigProperty(final String name, final String value) throws SQLException {
        SchemaUtils.insertOrUpdateConfigProperty(connection, currentSchemaVersion, name, value);
    }

    void removeConfigProperty(final String name) throws SQLException {
        SchemaUtils.removeConfigProperty(connection, name);
    }
}
