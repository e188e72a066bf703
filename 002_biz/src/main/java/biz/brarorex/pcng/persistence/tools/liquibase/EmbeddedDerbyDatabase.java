package biz.brarorex.pcng.persistence.tools.liquibase;

import javax.annotation.Nullable;

import liquibase.database.DatabaseConnection;
import liquibase.database.core.DerbyDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derby database that remembers the original auto-commit mode of a connection when it differs
 * from the mode Liquibase uses, and restores it when the database is closed.
 */
public class EmbeddedDerbyDatabase extends DerbyDatabase {
    /**
     * Logged from LiquibaseSchema's and this class's overrides only.
     */
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedDerbyDatabase.class);

    @Nullable
    private Boolean previousAutoCommit = null;

    @Override
    public int getPriority() {
        // The factory picks the highest-priority implementation that accepts a connection, so this
        // value decides whether this class is chosen over the stock Derby one.
        return 5;
    }

    @Override
    public void setConnection(DatabaseConnection conn) {
        try {
            // Read before the super call, because super.setConnection switches the connection to
            // Liquibase's mode. Reading afterwards would always match and nothing would be
            // restored.
            final boolean autoCommit = conn.getAutoCommit();
            if (autoCommit != getAutoCommitMode()) {
                this.previousAutoCommit = autoCommit;
            }
        } catch (DatabaseException e) {
            logger.warn("Cannot set auto commit to {} on connection", getAutoCommitMode());
        }

        super.setConnection(conn);
    }

    @Override
    public void close() throws DatabaseException {
        // Executors are cached per database instance; clearing here keeps a closed instance from
        // being reused through the service.
        ExecutorService.getInstance().clearExecutor(this);

        DatabaseConnection connection = getConnection();
        if (connection != null) {
            if (previousAutoCommit != null) {
                try {
                    // Restore comes before close. If it fails, the connection is still closed
                    // and the exception propagates.
                    connection.setAutoCommit(previousAutoCommit);
                } catch (DatabaseException e) {
                    logger.warn("Failed to restore the auto commit to {}", previousAutoCommit);
                    try {
                        connection.close();
                    } catch (DatabaseException closeException) {
                        e.addSuppressed(closeException);
                    }
                    throw e;
                }
            }
            connection.close();
        }
    }
}
