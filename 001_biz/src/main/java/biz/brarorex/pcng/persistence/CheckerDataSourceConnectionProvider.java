/*
 * Hibernate connection provider that hands out connections from the configured DataSource exactly
 * as its parent does. When debug logging for this class is on and the boot config enables database
 * connection checks, it reports each borrowed and each closed connection to a
 * DataSourceConnectionCheck.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.boot.BootConfig;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.internal.DatasourceConnectionProviderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckerDataSourceConnectionProvider extends DatasourceConnectionProviderImpl {

    private static final Logger logger = LoggerFactory.getLogger(CheckerDataSourceConnectionProvider.class);
    private static final long serialVersionUID = 3808747871049501421L;
    private final DataSourceConnectionCheck connectionChecker = new DataSourceConnectionCheck();

    // Read once from the boot config on construction
    private final boolean debugConnectionChecks;

    public CheckerDataSourceConnectionProvider() {
        BootConfig config = BootConfig.getInstance();
        // Read once here, so later boot-config changes do not affect an existing provider;
        // BootConfig must already be available at construction.
        debugConnectionChecks = config.isDatabaseDebugConnectionChecks();
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = super.getConnection();
        // Both conditions are checked on every call, and onBorrow sees the connection only after
        // the parent has obtained it.
        if (logger.isDebugEnabled() && debugConnectionChecks) {
            connectionChecker.onBorrow(connection);
        }
        return connection;
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        // onRelease gets the same connection object after the parent has closed it.
        super.closeConnection(connection);
        if (logger.isDebugEnabled() && debugConnectionChecks) {
            connectionChecker.onRelease(connection);
        }
    }
}
