/*
 * Holds the database's upgrade and initialisation needs as an immutable snapshot, detected through
 * Upgrader checks on a BootConfig and logged at debug level when built.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.persistence.tools.Upgrader;

import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;

import java.sql.SQLException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbState {

    private static final Logger logger = LoggerFactory.getLogger(DbState.class);

    private final boolean upgradeInternalDb;
    /**
     * Null when the upgrade check failed with the recognised error, meaning the requirement is
     * unknown, so callers must handle three states.
     */
    @Nullable
    private final Boolean upgradeRequired;
    private final boolean initRequired;

    private DbState(final boolean upgradeInternalDb, final @Nullable Boolean upgradeRequired, final boolean initRequired) {
        this.upgradeInternalDb = upgradeInternalDb;
        this.upgradeRequired = upgradeRequired;
        this.initRequired = initRequired;
        logger.debug("Database state: {}", this);
    }

    boolean isUpgradeInternalDb() {
        return upgradeInternalDb;
    }

    @Nullable
    Boolean getUpgradeRequired() {
        return upgradeRequired;
    }

    boolean getInitRequired() {
        return initRequired;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("upgradeInternalDb", upgradeInternalDb)
                .add("upgradeRequired", upgradeRequired)
                .add("initRequired", initRequired)
                .toString();
    }

    /**
     * Runs the internal-database upgrade check, then the initialisation check, then the upgrade
     * check, and exceptions from the first two propagate unchanged. Only the upgrade check is
     * guarded. If its root cause's string form begins with "ERROR XCL47", a state with null
     * upgradeRequired is returned; any other exception is rethrown.
     */
    static DbState detect(final BootConfig config) throws SQLException {
        logger.debug("Detecting database state...");

        boolean upgradeInternalDb = Upgrader.isInternalDbUpgradeRequired(config);

        boolean initRequired = Upgrader.isInitRequired(config);

        boolean upgradeRequired;
        try {
            upgradeRequired = Upgrader.isUpgradeRequired(config);
        } catch (final Exception e) {
            if (String.valueOf(Throwables.getRootCause(e)).startsWith("ERROR XCL47")) {
                // upgrade requirement could not be determined; report it as unknown via null
                return new DbState(upgradeInternalDb, null, initRequired);
            } else {
                throw e; // some other problem
            }
        }

        return new DbState(upgradeInternalDb, upgradeRequired, initRequired);
    }
}
