/*
 * Handles maintenance of the embedded Derby database named by a BootConfig: shutting it down,
 * reopening it with the upgrade attribute, reading its data dictionary version, and turning an
 * incompatible-format SQLException into a user message. Instances come only from withConfig and
 * keep that config. shutdownDb and the SQL state checks are static helpers used by upgradeDb and
 * toKnownError.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DatabaseUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Derby {

    private static final Logger logger = LoggerFactory.getLogger(Derby.class);

    /**
     * Built once when the class loads, with the application name filled into the placeholder;
     * toKnownError returns exactly this text.
     */
    static final String INCOMPATIBLE_DB_VERSION = "Incompatible version of database detected. " +
            "If you downgraded %s please reinitialize your database using DBTools init-db and restore from backup using DBTools import-db."
                    .formatted(ApplicationInfo.getInstance().getApplicationName());

    private final BootConfig config;

    private Derby(BootConfig config) {
        this.config = config;
    }

    public static Derby withConfig(BootConfig config) {
        return new Derby(config);
    }

    /**
     * Derby reports a successful shutdown by throwing an SQLException, so the expected outcome
     * lands in the catch block and only unrecognised failures are rethrown.
     */
    private static void shutdownDb(BootConfig config) throws SQLException {
        logger.info("Shutting down internal DB...");
        Preconditions.checkArgument(config.isUsingInternalDatabase());
        try {
            DatabaseUtils.openConnection(config.getDatabaseDriver(), config.getDatabaseMaintenanceURL() + ";shutdown=true",
                    config.getDatabaseUsername(), config.getDatabasePassword());
        } catch (SQLException e) {
            Throwable rootCause = Throwables.getRootCause(e);
            // The message is taken from the deepest cause, so a shutdown wrapped in other
            // exceptions can still be recognised by its text in the check below.
            String rootCauseMessage = rootCause == null ? e.getMessage() : rootCause.getMessage();

            // "Database 'database-path' shutdown."
            if (isDerbyShutdown(e) || (rootCauseMessage.startsWith("Database") && rootCauseMessage.endsWith("shutdown."))) {
                logger.info("Internal DB shutdown.");
            } else {
                logger.warn("Failed to shutdown internal DB: {}", String.valueOf(e));
                throw e;
            }
        }
    }

    /**
     * shutdownDb treats either of these SQL states as a completed shutdown.
     */
    private static boolean isDerbyShutdown(SQLException e) {
        return "08006".equals(e.getSQLState()) || "XJ004".equals(e.getSQLState());
    }

    /**
     * XSLAN is the only state that toKnownError maps to the incompatible-version message.
     */
    private static boolean isIncompatibleDerbyDatabaseFormat(SQLException e) {
        return "XSLAN".equals(e.getSQLState());
    }

    /**
     * The database is shut down first so that the next connection boots it again, because Derby
     * applies upgrade=true at boot. That connection is closed at once, since only the boot
     * matters.
     */
    void upgradeDb() throws SQLException {
        logger.info("Upgrade internal database...");
        // Throws IllegalArgumentException when the config points at an external database.
        Preconditions.checkArgument(config.isUsingInternalDatabase());
        shutdownDb(config);
        DatabaseUtils.openConnection(config.getDatabaseDriver(), config.getDatabaseMaintenanceURL() + ";upgrade=true",
                config.getDatabaseUsername(), config.getDatabasePassword()).close();
        logger.info("Internal DB upgraded");
    }

    @Nullable
    String detectDbVersion(Connection connection) throws SQLException {
        logger.debug("Detecting internal database version...");
        // Reads the DataDictionaryVersion property of the database behind the given connection.
        // Statement and result set are closed here, but the connection is not, and null comes back
        // when no row is returned.
        try (Statement cs = connection.createStatement();
             ResultSet rs = cs.executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('DataDictionaryVersion')")) {
            if (rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        }
    }

    /**
     * Checks two chains for the XSLAN state: first the getNextException list starting at e itself,
     * then every SQLException in e's cause chain. A match in either gives the incompatible-version
     * message; otherwise the result is empty.
     */
    public Optional<String> toKnownError(SQLException e) {
        SQLException next = e;
        do {
            if (isIncompatibleDerbyDatabaseFormat(next)) {
                return Optional.of(INCOMPATIBLE_DB_VERSION);
            }
        } while ((next = next.getNextException()) != null);

        return Throwables.getCausalChain(e).stream()
                .filter(th -> th instanceof SQLException)
                .map(SQLException.class::cast)
                .filter(Derby::isIncompatibleDerbyDatabaseFormat)
                .findFirst().flatMap(sqle -> Optional.of(INCOMPATIBLE_DB_VERSION));
    }
}
