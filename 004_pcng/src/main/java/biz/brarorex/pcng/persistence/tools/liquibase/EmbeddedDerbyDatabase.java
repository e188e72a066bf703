package biz.brarorex.pcng.persistence.tools.liquibase;

import javax.annotation.Nullable;

import liquibase.Scope;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.DerbyDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Override of the DerbyDatabase class for our managed Derby environment, providing our own setConnection,
 * close and escapeForLike implementation.
 * <p>
 * The auto commit state of the connection is captured when the connection is set (if it differs from the auto commit
 * mode of this database) and reapplied when the database is closed. A failure to restore it is logged and rethrown.
 */
public class EmbeddedDerbyDatabase extends DerbyDatabase {

  /**
   * Captured before super.setConnection runs, so it holds the connection's own setting rather than
   * this database's mode.
   */
  private static final Logger logger = LoggerFactory.getLogger(EmbeddedDerbyDatabase.class);

  @Nullable
  private Boolean previousAutoCommit = null;

  @Override
  public int getPriority() {
    // High priority so this class takes priority over DerbyDatabase
    return 5;
  }

  @Override
  public void setConnection(DatabaseConnection conn) {
    try {
      boolean autoCommit = conn.getAutoCommit();
      if (autoCommit != this.getAutoCommitMode()) {
        // Recorded only when the two modes differ; null means close() has nothing to restore.
        previousAutoCommit = autoCommit;
      }
    } catch (DatabaseException e) {
      // A failed read leaves previousAutoCommit unset, and the connection is still applied below.
      logger.warn("Cannot set auto commit to {} on connection", this.getAutoCommitMode());
    }

    super.setConnection(conn);
  }

  @Override
  public void close() throws DatabaseException {
    // Clear db executor
    ExecutorService executorService = Scope.getCurrentScope().getSingleton(ExecutorService.class);
    // Cleared before the connection is closed, for every close even when no connection is set.
    executorService.clearExecutor("jdbc", this);

    DatabaseConnection connection = getConnection();
    if (connection != null) {
      if (previousAutoCommit != null) {
        try {
          connection.setAutoCommit(
              previousAutoCommit);
        } catch (DatabaseException e) {
          logger.warn("Failed to restore the auto commit to {}", previousAutoCommit);
          // The connection is still closed before the restore failure is rethrown.
          try {
            connection.close();
          } catch (DatabaseException closeException) {
            e.addSuppressed(closeException);
          }
          throw e;
        }
      }

      // Close connection
      connection.close();
    }

  }

  /**
   * Returns the input unchanged, so LIKE wildcards in it keep their meaning.
   */
  public String escapeForLike(String string) {
    return string;
  }
}
