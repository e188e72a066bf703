/*
 * Lazily creates one process-wide HighAvailabilityGuard and hands the same object to every later
 * caller. The first call to getInstance() picks the database-backed guard when
 * isHighAvailabilityGuardEnabled() holds, and the no-op guard otherwise. Both methods lock on the
 * class, so concurrent first calls build only one guard.
 */
package biz.brarorex.pcng.domain.highavailabilityguard;

import biz.brarorex.pcng.server.ServerConfig;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighAvailabilityGuardFactory
{
    private static final Logger logger = LoggerFactory.getLogger(HighAvailabilityGuardFactory.class);
    
    /**
     * Chosen once, on the first call; later configuration changes do not replace it.
     */
    @Nullable
    private static HighAvailabilityGuard instance = null;
    
    private HighAvailabilityGuardFactory()
    {
    }
    
    public static synchronized HighAvailabilityGuard getInstance()
    {
        if (instance == null)
        {
            // Example: the feature is enabled in configuration but the database is internal. This
            // check gives false, while the configuration check below gives true, so the result is
            // the no-op guard plus the warning.
            if (isHighAvailabilityGuardEnabled())
            {
                instance = new HighAvailabilityGuardImpl(
                    ServerConfig.getInstance(),
                    HighAvailabilityGuardSqlStatements.getHighAvailabilityGuardSqlStatements(ServerConfig.getInstance()),
                    new HighAvailabilityGuardScheduledExecutorServiceFactory.HighAvailabilityGuardScheduledExecutorServiceFactoryImpl(),
                    new HighAvailabilityGuardDatabaseConnectionFactory.HighAvailabilityGuardDatabaseConnectionFactoryImpl(ServerConfig.getInstance()),
                    new HighAvailabilityGuardQueryRunnerFactory.HighAvailabilityGuardQueryRunnerFactoryImpl());
            }
            else
            {
                instance = new HighAvailabilityGuardNullImpl();
                
                // Additional WARNING output in log, if high availability is enabled but can't be activated
                if (ServerConfig.getInstance().isHighAvailabilityGuardEnabled())
                {
                    logger.warn("High availability guard is enabled, but cannot be activated. Either the database is not " + 
                        "supported, or the server is a site server.");
                }
            }
        }
        return instance;
    }
    
    public static synchronized boolean isHighAvailabilityGuardEnabled()
    {
        // True only when the database is not internal, the feature is enabled in configuration,
        // and the server type is primary.
        return (!ServerConfig.getInstance().getDatabaseType().isInternal()) &&
            ServerConfig.getInstance().isHighAvailabilityGuardEnabled() &&
            ServerConfig.getInstance().getServerType().isPrimary();
    }
}
