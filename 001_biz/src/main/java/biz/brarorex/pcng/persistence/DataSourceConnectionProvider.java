/*
 * Plugs a Hibernate DataSource connection provider into the application. When debug logging is on
 * and the boot config enables connection checks, it reports each borrowed and each returned
 * connection to a DataSourceConnectionCheck.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.boot.BootConfig;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceConnectionProvider extends DatasourceConnectionProviderImpl {

  private static final Logger logger = LoggerFactory.getLogger(DataSourceConnectionProvider.class);

  private static final long serialVersionUID = 3808747871049501421L;

  private final DataSourceConnectionCheck connectionChecker = new DataSourceConnectionCheck();

  private final boolean debugConnectionChecks;

  public DataSourceConnectionProvider() {
    super();
    BootConfig config = BootConfig.getInstance();
    // The flag is read once here, so later config changes do not affect this provider.
    debugConnectionChecks = config.isDatabaseDebugConnectionChecks();
  }

  @Override
  public Connection getConnection() throws SQLException {
    Connection connection = super.getConnection();

    // Checks need both conditions, so turning on only one of them adds no overhead.
    if (logger.isDebugEnabled() && debugConnectionChecks) {
      connectionChecker.onBorrow(connection);
    }

    return connection;
  }

  @Override
  public void closeConnection(Connection connection) throws SQLException {
    super.closeConnection(connection);

    // The release is reported only after the parent has already closed or returned the connection.
    if (logger.isDebugEnabled() && debugConnectionChecks) {
      connectionChecker.onRelease(connection);
    }
  }
}
