package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.event.NetUseEvent;
import biz.brarorex.pcng.domain.event.NetUseEventResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NetControlManager;
import biz.brarorex.pcng.service.NetUseEventManager;
import biz.brarorex.pcng.util.ThreadDetails;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects Net usage data from the Net Provider.
 * Kept separate from the ClientRPCHandler.
 * <p/>
 * Provides some name-spacing in terms of function calls on the server.
 * <p/>
 * API calls
 * ---------
 * - net-provider.initiateSession
 * - net-provider.recordUsageData
 * - net-provider.getUsersRequiringGroupChange
 * - net-provider.getConfig
 * - net-provider.getIgnoredRemoteHosts
 * - net-provider.setNetProviderStatus
 * - net-provider.isUserAllowedNetAccess
 */
public class NetProviderRPCHandler {

    private static final Log logger = LogFactory.getLog(NetProviderRPCHandler.class);
    private NetUseEventManager _netUseEventManager;

    private NetControlManager _netControlManager;
    private ConfigManager _configManager;

    /**
     * Call this method to initiate a session of interaction with the server.
     *
     * @param netProviderIdentity unique identity string
     * @param netProviderInfo     client information
     * @return true on success
     */
    public boolean initiateSession(String netProviderIdentity, Hashtable<String, Object> netProviderInfo) {
        // Force group updates for all users if the provider reports that group updates are enabled.
        Boolean b = (Boolean) netProviderInfo.get("group-updates-enabled");
        if (b != null && b) getNetControlManager().forceAllUsersToHaveGroupUpdate();

        return true;
    }

    public Hashtable<String, Object> getConfig(String netProviderIdentity) {
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        ConfigManager cm = getConfigManager();
        config.put("time-period-secs",
                cm.getInteger("net.cost.time-interval-seconds"));
        long ignoredHostsModDate = cm.getFileModificationDate("net-ignored-remote-hosts.txt");
        long staticIgnoredHostsModDate = cm.getFileModificationDate("net-ignored-remote-hosts-static.txt");
        config.put("ignored-remote-hosts-last-modified", new Date(Math.max(ignoredHostsModDate, staticIgnoredHostsModDate)));
        return config;
    }

    public String getIgnoredRemoteHosts(String netProviderIdentity) {
        ConfigManager cm = getConfigManager();
        String s = cm.loadStringFromFile("net-ignored-remote-hosts.txt");
        String s2 = cm.loadStringFromFile("net-ignored-remote-hosts-static.txt");
        if (s != null && s2 != null) {
            StringBuilder sb = new StringBuilder(s.length() + s2.length() + SystemUtils.LINE_SEPARATOR.length());
            sb.append(s)
                    .append(SystemUtils.LINE_SEPARATOR)
                    .append(s2);
            return sb.toString();
        } else if (s != null) {
            return s;
        } else if (s2 != null) {
            return s2;
        }
        return "";
    }

    public boolean recordUsageData(String netProviderIdentity, String networkUserName, Date usageDate, double hoursUsed,
                                   double megabytesReceived, double megabytesSent, double cachedMegabytesReceived, double cachedMegabytesSent) {
        if (!isServerSetupComplete()) return true;  // Ensure we ignore calls during setup time.

        if (!isNetModuleEnabled()) return true;

        try {
            NetUseEvent netUsage = new NetUseEvent();
            netUsage.setAssociatedUser(networkUserName);
            netUsage.setOSUser(networkUserName); // For the Net Module an associated user and OS user are treated as the same thing.

            // Usage date just has a little sanity added to it, i.e. if it's corrupt, in the future or further
            // than 7 days back then just use the current date.
            long usageTime = usageDate.getTime();
            long currentTime = System.currentTimeMillis();
            if (usageTime <= 0L || usageTime > currentTime || usageTime < (currentTime - 604800000L)) {
                usageDate = new Date(currentTime);
            }

            netUsage.setEventTime(usageDate);
            netUsage.setHoursUsed(hoursUsed);
            netUsage.setMegabytesReceived(megabytesReceived);
            netUsage.setMegabytesSent(megabytesSent);
            netUsage.setCachedMegabytesReceived(cachedMegabytesReceived);
            NetUseEventResponse response = (NetUseEventResponse) getNetUseEventManager().processEvent(netUsage);

            // Usage recording accepted.
            return response.isDenyFutureAccess();
        } catch (Exception e) {
            // Generic handler of any recording error.
            logger.error("Error ocurred handling net-provider.recordUsageData. " + e.getMessage(), e);
            return true;
        }
    }

    // This a very simple attempt to detect multiple clients retrieving the group updates. Much
    // more would need to be done to make this robust (like some registration of machines etc).
    private String _lastGroupChangeRequestIdentity = null;
    private String _lastGroupChangeRequestIP = null;
    private long _lastGroupChangeRequest = -1;

    public synchronized Vector<Vector<Object>> getUsersRequiringGroupChange(String netProviderIdentity, int fetchOnly) {

        // If another service calls in within 4 minutes of the last request then report an error.
        if (_lastGroupChangeRequestIdentity != null
                && !_lastGroupChangeRequestIdentity.equalsIgnoreCase(netProviderIdentity)
                && System.currentTimeMillis() < (_lastGroupChangeRequest + 240000L)) {

            String current = netProviderIdentity + " (" + (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS") + ")";

            logger.warn("There is more that one 'Net Provider Service' retrieving group updates from this server. "
                    + "This will cause group memberships to not be updated correctly. Please stop and disable the service on one machine. "
                    + "Machines: " + current + ", " + _lastGroupChangeRequestIdentity + " (" + _lastGroupChangeRequestIP + ")");
        }

        _lastGroupChangeRequestIdentity = netProviderIdentity;
        _lastGroupChangeRequestIP = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
        _lastGroupChangeRequest = System.currentTimeMillis();

        List<NetControlManager.UserNetStatus> users = getNetControlManager().getUsersThatRequireGroupChange(fetchOnly);
        Vector<Vector<Object>> r = new Vector<Vector<Object>>(users.size());
        for (NetControlManager.UserNetStatus status : users) {
            Vector<Object> v = new Vector<Object>(2);
            v.add(status.getUserName());
            v.add(status.hasNetAccess());
            r.add(v);
        }

        return r;
    }

    public boolean setNetProviderStatus(String netProviderIdentity, String status) {
        getConfigManager().setString("net.provider.status", status);
        getConfigManager().setLong("net.provider.status-time", System.currentTimeMillis());
        return true;
    }

    public String isUserAllowedNetAccess(String networkUserName) {
        boolean isAllowed = getNetControlManager().isUserAllowedNetAccess(networkUserName);
        return (isAllowed ? "ALLOW" : "DENY");
    }

    private boolean isServerSetupComplete() {
        return getConfigManager().getBoolean("system.setup-completed");
    }

    private boolean isNetModuleEnabled() {
        return getNetControlManager().isNetModuleEnabled();
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public NetUseEventManager getNetUseEventManager() {
        return _netUseEventManager;
    }

    public void setNetUseEventManager(NetUseEventManager netUseEventManager) {
        this._netUseEventManager = netUseEventManager;
    }

    public NetControlManager getNetControlManager() {
        return _netControlManager;
    }

    public void setNetControlManager(NetControlManager internetControlManager) {
        _netControlManager = internetControlManager;
    }
}
