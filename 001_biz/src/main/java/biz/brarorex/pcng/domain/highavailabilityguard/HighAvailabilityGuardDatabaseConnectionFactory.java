/*
 * Opens JDBC connections for the high availability guard from the driver, URL, username and
 * password held in the server configuration.
 */
package biz.brarorex.pcng.domain.highavailabilityguard;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.DatabaseUtils;

import java.sql.Connection;
import java.sql.SQLException;

public interface HighAvailabilityGuardDatabaseConnectionFactory {
  /**
   * Callers must handle a SQLException when the connection cannot be opened.
   */
  Connection create () throws SQLException;

  class HighAvailabilityGuardDatabaseConnectionFactoryImpl implements HighAvailabilityGuardDatabaseConnectionFactory {

    private final ServerConfig serverConfig;

    public HighAvailabilityGuardDatabaseConnectionFactoryImpl (ServerConfig config) {
      serverConfig = config;
    }

    @Override
    public Connection create () throws SQLException {
      // Reads the four settings from the config at each call, not at construction.
      return DatabaseUtils.openConnection (
        serverConfig.getDatabaseDriver (),
        serverConfig.getDatabaseURL (),
        serverConfig.getDatabaseUsername (),
        serverConfig.getDatabasePassword ());
    }
  }
}
