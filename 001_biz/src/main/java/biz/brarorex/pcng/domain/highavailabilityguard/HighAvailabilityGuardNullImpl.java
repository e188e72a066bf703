package biz.brarorex.pcng.domain.highavailabilityguard;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.status.ApplicationServerStatusReporter;
import biz.brarorex.pcng.service.status.DatabaseHealthReporter;

/**
 * Used when high availability is unusable. For example:
 * <ul>
 *   <li> feature is turned off in config
 *   <li> app is a site server
 *   <li> embedded database
 * </ul>
 */
public class HighAvailabilityGuardNullImpl implements HighAvailabilityGuard
{
    /**
     * Always reports active, so startup never waits in passive monitoring. continueAsActiveServer
     * also returns true. The notifications below start no threads and make no database calls.
     */
    @Override
    public boolean isPassiveServer()
    {
        return false;
    }
    
    @Override
    public void beginPassiveMonitoring()
    {
        // Does nothing
    }
    
    @Override
    public boolean continueAsActiveServer()
    {
        return true;
    }
    
    @Override
    public void notifyServerShutdown()
    {
        // Does nothing
    }
    
    @Override
    public void notifyServerStartupComplete(
        final ApplicationLogManager appLogMgr,
        final DatabaseHealthReporter dbHealth,
        final ApplicationServerStatusReporter appHealth)
    {
        // Does nothing
    }
    
    @Override
    public void notifyServerStartup()
    {
        // Does nothing
    }
}
