package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.domain.event.NetUseEvent;
import biz.brarorex.pcng.domain.event.NetUseEventResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NetControlManager;
import biz.brarorex.pcng.service.NetUseEventManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * XML-RPC methods called by net providers. The servlet registers it as "net-provider", so callers
 * use names like net-provider.getConfig.
 */
public class NetProviderRPCHandler {
	private static final Log logger = LogFactory
			.getLog(NetProviderRPCHandler.class);

	private NetUseEventManager _netUseEventManager;

	private NetControlManager _netControlManager;

	private ConfigManager _configManager;

	public boolean initiateSession(String netProviderIdentity,
			Hashtable<String, Object> netProviderInfo) {
		// Only a Boolean is expected here. A missing key or false leaves users alone, and any
		// other value type throws ClassCastException.
		Boolean b = (Boolean) netProviderInfo.get("group-updates-enabled");
		if (b != null && b) {
			// The net provider supports group based updates, so mark all
			// users in the current user base to require an update.
			getNetControlManager().forceAllUsersToHaveGroupUpdate();
		}
		return true;
	}

	public Hashtable<String, Object> getConfig(String netProviderIdentity) {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		ConfigManager cm = getConfigManager();

		config.put("time-period-secs", cm
				.getInteger("net.cost.time-interval-seconds"));

		// Report the latest modification time of the ignored hosts files
		long ignoredHostsModDate = cm
				.getFileModificationDate("net-ignored-remote-hosts.txt");
		long staticIgnoredHostsModDate = cm
				.getFileModificationDate("net-ignored-remote-hosts-static.txt");

		// Report the newer of the two files, so a change to either one moves the date. For
		// example, max(1000, 5000) gives 5000.
		config.put("ignored-remote-hosts-last-modified", new Date(Math.max(
				ignoredHostsModDate, staticIgnoredHostsModDate)));
		return config;
	}

	public String getIgnoredRemoteHosts(String netProviderIdentity) {
		ConfigManager cm = getConfigManager();
		String s = cm.loadStringFromFile("net-ignored-remote-hosts.txt");
		String s2 = cm.loadStringFromFile("net-ignored-remote-hosts-static.txt");

		// If only one list loaded, return it unchanged. If neither loaded, return an empty string.
		if (s == null || s2 == null) {
			// If at least one is not null we can return stright away. 
			if (s != null)
				return s;
			if (s2 != null)
				return s2;
			return "";
		}

		//staring new string builder to append ignore lists
		StringBuilder sb = new StringBuilder(s.length() + s2.length() + SystemUtils.LINE_SEPARATOR.length());
		sb.append(s).append(SystemUtils.LINE_SEPARATOR).append(s2);

		return sb.toString();
	}

	public boolean recordUsageData(String netProviderIdentity,
			String networkUserName, Date usageDate, double hoursUsed,
			double megabytesReceived, double megabytesSent,
			double cachedMegabytesReceived, double cachedMegabytesSent) {
		// Usage is not recorded until setup is finished and the net module is on. The caller still
		// gets true.
		if (!isServerSetupComplete() || !isNetModuleEnabled()) {
			return true;
		}

		try {

			NetUseEvent netUsage = new NetUseEvent();
			netUsage.setAssociatedUser(networkUserName);
			netUsage.setOSUser(networkUserName);

			long usageTime = usageDate.getTime();
			long currentTime = System.currentTimeMillis();

			// The week is computed in int: 604,800,000 ms fits. Spans of about 25 days or more
			// would overflow int, so they would need long arithmetic.
			if (usageTime <= 0 || usageTime > currentTime
					|| usageTime < (currentTime - 1000 * 60 * 60 * 24 * 7)) {
				// The usage date is not reasonable (in the future or more
				// than a week in the past), so consider the event to have
				// just happened now.
				usageDate = new Date(currentTime);
			}

			netUsage.setEventTime(usageDate);

			netUsage.setHoursUsed(hoursUsed);
			netUsage.setMegabytesReceived(megabytesReceived);
			netUsage.setMegabytesSent(megabytesSent);
			netUsage.setCachedMegabytesReceived(cachedMegabytesReceived);

			// We submit this event to be processed
			NetUseEventResponse response = (NetUseEventResponse) getNetUseEventManager()
					.processEvent(netUsage);

			// This value is the caller's signal to block the user from further access.
			return response.isDenyFutureAccess();

		} catch (Exception e) {
			// We log the exception and then request for future events to be denied
			logger.error(
					"Error ocurred handling net-provider.recordUsageData. " + e.getMessage(), e);
			// Any failure, including a null usageDate, answers true.
			return true;
		}
	}

	public Vector<Vector<Object>> getUsersRequiringGroupChange(
			String netProviderIdentity, int fetchOnly) {
		List<NetControlManager.UserNetStatus> users = getNetControlManager()
				.getUsersThatRequireGroupChange(fetchOnly);

		// Each row is exactly [userName, Boolean hasNetAccess], in that order.
		Vector<Vector<Object>> r = new Vector<Vector<Object>>(users.size());
		for (NetControlManager.UserNetStatus status : users) {
			Vector<Object> v = new Vector<Object>(2);
			v.add(status.getUserName());
			v.add(Boolean.valueOf(status.hasNetAccess()));
			r.add(v);
		}
		return r;
	}

	public boolean setNetProviderStatus(String netProviderIdentity,
			String status) {
		getConfigManager().setString("net.provider.status", status);
		// Stored as milliseconds since the epoch, next to the status it timestamps.
		getConfigManager().setLong("net.provider.status-time",
				System.currentTimeMillis());
		return true;
	}

	public String isUserAllowedNetAccess(String networkUserName) {
		boolean isAllowed = getNetControlManager().isUserAllowedNetAccess(networkUserName);
		// The result is the text "ALLOW" or "DENY", not a boolean.
		return isAllowed ? "ALLOW" : "DENY";
	}

	private boolean isServerSetupComplete() {
		return getConfigManager().getBoolean("system.setup-completed");
	}

	private boolean isNetModuleEnabled() {
		return getNetControlManager().isNetModuleEnabled();
	}

	/**
	 * @return the _configManager
	 */
	public ConfigManager getConfigManager() {
		return _configManager;
	}

	/**
	 * @param configManager
	 *            the _configManager to set
	 */
	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}

	/**
	 * @return the _netUseEventManager
	 */
	public NetUseEventManager getNetUseEventManager() {
		return _netUseEventManager;
	}

	/**
	 * @param netUseEventManager
	 *            the _netUseEventManager to set
	 */
	public void setNetUseEventManager(NetUseEventManager netUseEventManager) {
		_netUseEventManager = netUseEventManager;
	}

	/**
	 * @return the _netControlManager
	 */
	public NetControlManager getNetControlManager() {
		return _netControlManager;
	}

	/**
	 * @param internetControlManager
	 *            the _netControlManager to set
	 */
	public void setNetControlManager(NetControlManager internetControlManager) {
		_netControlManager = internetControlManager;
	}
}
