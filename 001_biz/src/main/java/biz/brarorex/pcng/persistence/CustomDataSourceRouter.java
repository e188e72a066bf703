/*
 * Routes JDBC connections per thread. determineCurrentLookupKey picks "main" or "secondary" from a
 * ThreadDetails flag, while determineTargetDataSource first checks a thread value naming a
 * "central-reports." database and serves those from a lazily built cache of Hikari pools. The
 * cache is cleared whenever the server config's last-modified time moves past the time recorded at
 * the previous clear, and the removal listener closes each pool that leaves the cache. Both
 * getConnection methods carry Timed for metrics.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ThreadDetails;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class CustomDataSourceRouter extends AbstractRoutingDataSource {

    private static final Logger logger = LoggerFactory.getLogger(CustomDataSourceRouter.class);

    /**
     * Soft values let the garbage collector drop pools under memory pressure. The loader builds a
     * pool on the first miss for a key, and getUnchecked wraps any exception it throws in
     * UncheckedExecutionException.
     */
    private final LoadingCache<String, HikariDataSource> _additionalDataSources
            = CacheBuilder.newBuilder().softValues()
            .removalListener(notification -> {
                String key = (String) notification.getKey();
                logger.debug("Removing additional data source: {}", key);
                HikariDataSource ds = (HikariDataSource) notification.getValue();
                // With soft values the notification's value is null when the pool was already
                // collected, so there is nothing to close.
                if (ds != null) {
                    ds.close();
                }
            })
            .build(new CacheLoader<String, HikariDataSource>() {
                @Override
                public HikariDataSource load(String key) {
                    logger.debug("Loading additional data source: {}", key);
                    return createExternalDataSource(key);
                }
            });

    @GuardedBy("this")
    private long _additionalDataSourcesBasedOnConfigAfterTime;

    public CustomDataSourceRouter(final DataSource main, final DataSource secondary) {
        setTargetDataSources(ImmutableMap.of(
                "main", main,
                "secondary", secondary
        ));
        // Lookups that match no target fall back to the main data source.
        setDefaultTargetDataSource(main);
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // A missing value or false selects "main"; only an explicit true selects "secondary".
        Boolean useSecondary = (Boolean) ThreadDetails.getValue("USE_SECONDARY_DATASOURCE");
        if (useSecondary != null && useSecondary) {
            logger.debug("Using secondary data source");
            return "secondary";
        }
        return "main";
    }

    @Override
    protected DataSource determineTargetDataSource() {
        String dataSourceKey = (String) ThreadDetails.getValue("USE_DATASOURCE");
        // Only keys with the prefix get a pool; for example "central-reports.east" loads the pool
        // for database id "east", and other non-blank keys fall through to main or secondary
        // routing.
        if (StringUtils.isNotBlank(dataSourceKey)
                && dataSourceKey.startsWith("central-reports.")) {
            return getAdditionalDataSources().getUnchecked(dataSourceKey);
        }
        return super.determineTargetDataSource();
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return false;
    }

    @Nullable
    @Override
    public <T> T unwrap(final Class<T> iface) {
        return null;
    }

    private LoadingCache<String, HikariDataSource> getAdditionalDataSources() {
        // The lock keeps the timestamp compare and the clear together. Example: recorded 1000,
        // config modified at 2000, so every pool is closed and 2000 is recorded; a later call
        // still seeing 2000 does nothing.
        synchronized (this) {
            long configLastModified = getServerConfig().getConfigLastModifiedTime();
            if (configLastModified > _additionalDataSourcesBasedOnConfigAfterTime) {
                _additionalDataSources.invalidateAll();
                _additionalDataSourcesBasedOnConfigAfterTime = configLastModified;
            }
        }
        return _additionalDataSources;
    }

    private static HikariDataSource createExternalDataSource(String dataSourceKey) {
        Preconditions.checkArgument(dataSourceKey.startsWith("central-reports."));
        // Everything after the first "central-reports." is the database id looked up in the server
        // config.
        String databaseId = StringUtils.substringAfter(dataSourceKey, "central-reports.");
        ServerConfig.CentralReportsDatabaseConfig dc = getServerConfig().getCentralReportsDatabaseConfig(databaseId);
        // A missing config, or a config without a URL, throws IllegalStateException, which reaches
        // the caller through getUnchecked.
        if (dc == null) {
            throw new IllegalStateException("Unable to find central reports database configuration for id " + databaseId);
        }
        String jdbcUrl = dc.getJdbcUrl();
        if (jdbcUrl == null) {
            throw new IllegalStateException("Central reports missing required configuration (URL) for id  " + databaseId);
        }
        return createExternalDataSource(dc.getDriver(), jdbcUrl, dc.getUsername(), dc.getPassword());
    }

    private static HikariDataSource createExternalDataSource(String driverClass, String jdbcUrl, @Nullable String username, @Nullable String password) {
        HikariDataSource ds = new HikariDataSource();
        ds.setDriverClassName(driverClass);
        ds.setJdbcUrl(jdbcUrl);
        ds.setUsername(username);
        ds.setPassword(password);
        // Configure pooling
        ds.setMaximumPoolSize(100);
        ds.setMinimumIdle(0);
        ds.setIdleTimeout(60_000);
        ds.setConnectionTimeout(30_000);
        return ds;
    }

    protected static ServerConfig getServerConfig() {
        // Fetched anew on each call, both for the timestamp check and when building a pool.
        return ServerConfig.getInstance();
    }

    /**
     * Timed to allow metric counting of connections.
     */
    @Override
    @Timed(name = "dataSourceConnection")
    public Connection getConnection() throws SQLException {
        return super.getConnection();
    }

    /**
     * @see #getConnection()
     */
    @Override
    @Timed(name = "dataSourceConnection")
    public Connection getConnection(final String username, final String password) throws SQLException {
        return super.getConnection(username, password);
    }

}
