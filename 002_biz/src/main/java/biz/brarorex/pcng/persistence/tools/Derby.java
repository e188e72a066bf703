/*
 * Wraps maintenance work on the embedded Derby database described by a BootConfig. It can shut the
 * database down, reopen it with the upgrade flag, read its data dictionary version, and turn SQL
 * exceptions into a user-facing message. upgradeDb calls shutdownDb before it opens the upgrade
 * connection, so the reopen happens on a stopped database. Both steps first check that the
 * configured database type is exactly "Derby". toKnownError searches both the next-exception chain
 * and the cause chain for the incompatible-format state.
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
     * Built once when the class is initialised, because it is a static field, so the application
     * name is read only at that point.
     */
    static final String INCOMPATIBLE_DB_VERSION = "Incompatible version of database detected. " +
            "If you downgraded " + ApplicationInfo.getInstance().getApplicationName() +
            " please reinitialize your database using DBTools init-db and restore from backup using DBTools import-db.";

    /**
     * Settings used by upgradeDb; the static shutdownDb takes them as a parameter instead.
     */
    private final BootConfig config;

    private Derby(BootConfig config) {
        this.config = config;
    }

    /**
     * Only way to get an instance, since the constructor is private.
     */
    public static Derby withConfig(BootConfig config) {
        return new Derby(config);
    }

    /**
     * Appends ";shutdown=true" to the maintenance URL, so the catch block has to decide whether
     * the exception it gets means success or failure.
     */
    private static void shutdownDb(BootConfig config) throws SQLException {
        logger.info("Shutting down internal DB...");

        // Throws IllegalArgumentException before any connection attempt when the type is not
        // exactly "Derby"; the match is case-sensitive.
        Preconditions.checkArgument("Derby".equals(config.getDatabaseType()));
        try {
            DatabaseUtils.openConnection(config.getDatabaseDriver(),
                    config.getDatabaseMaintenanceURL() + ";shutdown=true",
                    config.getDatabaseUsername(),
                    config.getDatabasePassword());
        } catch (SQLException e) {
            // a successful shutdown is reported through an exception
            final Throwable rootCause = Throwables.getRootCause(e);
            final String rootCauseMessage = rootCause==null ? e.getMessage() : rootCause.getMessage();
            // The exception counts as success if isDerbyShutdown accepts its SQL state, or if the
            // root cause message starts with "Database" and ends with "shutdown."; any other
            // SQLException is logged and rethrown.
            if (!isDerbyShutdown(e)
                    && !(rootCauseMessage.startsWith("Database") && rootCauseMessage.endsWith("shutdown."))) {
                logger.warn("Failed to shutdown internal DB: {}", String.valueOf(e));
                throw e;
            }
            logger.info("Internal DB shutdown.");
        }
    }

    /**
     * Checks only the exception's own SQL state, not any chained exception.
     */
    private static boolean isDerbyShutdown(SQLException e) {
        return "08006".equals(e.getSQLState())
                || "XJ004".equals(e.getSQLState());
    }

    /**
     * The single state that toKnownError translates into INCOMPATIBLE_DB_VERSION.
     */
    private static boolean isIncompatibleDerbyDatabaseFormat(SQLException e) {
        return "XSLAN".equals(e.getSQLState());
    }

    /**
     * If shutdownDb throws, the upgrade connection is never attempted. The connection is closed at
     * once by try-with-resources, because opening it with ";upgrade=true" is the whole upgrade
     * step.
     */
    void upgradeDb() throws SQLException {
        logger.info("Upgrade internal database...");
        Preconditions.checkArgument("Derby".equals(config.getDatabaseType()));
        shutdownDb(config);

        try (Connection ignored = DatabaseUtils.openConnection(config.getDatabaseDriver(),
                config.getDatabaseMaintenanceURL() + ";upgrade=true",
                config.getDatabaseUsername(),
                config.getDatabasePassword())) {
            logger.info("Internal DB upgraded");
        }
    }

    @Nullable
    String detectDbVersion(Connection connection) throws SQLException {
        logger.debug("Detecting internal database version...");
        try (Statement cs = connection.createStatement();
             ResultSet rs = cs.executeQuery("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('DataDictionaryVersion')")) {
            if (rs.next()) {
                return rs.getString(1);
            }
        }
        return null;
    }

    /**
     * First walks getNextException starting from e itself, then Guava's causal chain filtered to
     * SQLException links. Both walks look for the same state. The result is empty when neither
     * walk finds it.
     */
    public Optional<String> toKnownError(SQLException e) {
        SQLException next = e;
        // The do-while form makes sure e itself is tested even when it has no next exception.
        do {
            if (isIncompatibleDerbyDatabaseFormat(next)) {
                return Optional.of(INCOMPATIBLE_DB_VERSION);
            }
        } while ((next = next.getNextException()) != null);

        // In general look through the causal chain to see if we spot a known
        // cause of a SQLException. Collect all SQLExceptions and see if they
        // match any known cases.
        return Throwables.getCausalChain(e)
                .stream()
                .filter(th -> th instanceof SQLException)
                .map(SQLException.class::cast)
                .filter(Derby::isIncompatibleDerbyDatabaseFormat)
                .findFirst()
                .flatMap(sqle -> Optional.of(INCOMPATIBLE_DB_VERSION));
    }
}
