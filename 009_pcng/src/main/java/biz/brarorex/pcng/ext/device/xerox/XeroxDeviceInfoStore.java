/*
 * Caches per-device state, including the current login session, indexed both by device id and by
 * device IP so that either key finds the same DeviceInfo object. Store methods synchronize on the
 * store, while each DeviceInfo guards its own fields separately. Expiry is lazy: the two lookup
 * methods trigger a sweep at most every ten minutes. The sweep drops devices idle for over two
 * hours and clears expired login sessions on the rest.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to keep track of the state we know about a device. Along with very basic info we might also added the users' current
 * session info.
 * 
 * 
 */
class XeroxDeviceInfoStore {

    private static final Log logger = LogFactory.getLog(XeroxDeviceInfoStore.class);

    private final Map<Long, DeviceInfo> _deviceInfoById;
    /**
     * Keys are trimmed, lowercase IPs. An entry without an IP is absent from this map, just as one
     * with id 0 is absent from the id map.
     */
    private final Map<String, DeviceInfo> _deviceInfoByIP;

    /**
     * Set at construction, so the first sweep comes no sooner than ten minutes later.
     */
    private long _lastCleanup = System.currentTimeMillis();

    public XeroxDeviceInfoStore() {

        _deviceInfoById = new HashMap<Long, DeviceInfo>();
        _deviceInfoByIP = new HashMap<String, DeviceInfo>();
    }

    public synchronized DeviceInfo getInfoByDeviceId(long deviceId) {
        cleanupDeviceInfoIfRequired();
        return _deviceInfoById.get(deviceId);
    }

    /**
     * The IP is used as given, so callers must pass the trimmed lowercase form that the create
     * method stores.
     */
    public synchronized DeviceInfo getInfoByDeviceIP(String deviceIP) {
        cleanupDeviceInfoIfRequired();
        return _deviceInfoByIP.get(deviceIP);
    }

    /**
     * Finds an entry by id first and by IP second, creates one if neither matches, and re-keys it
     * so both maps point at it under the latest non-empty keys. Example: an entry known only by IP
     * is later requested with id 42 and that IP; it is found by IP, gets id 42, and is added to
     * the id map. This method does not run the expiry sweep.
     */
    public synchronized DeviceInfo getDeviceInfoAndCreateIfRequired(long deviceId, String deviceIP) {

        DeviceInfo info = null;

        deviceIP = StringUtils.trimToEmpty(deviceIP).toLowerCase();

        if (deviceId > 0) {
            info = _deviceInfoById.get(deviceId);
        }

        if (info == null && deviceIP.length() > 0) {
            info = _deviceInfoByIP.get(deviceIP);
        }

        if (info == null) {
            info = new DeviceInfo();
            info.setDeviceId(deviceId > 0 ? deviceId : 0);
            info.setDeviceIP(deviceIP.length() > 0 ? deviceIP : "");
        } else {
            if (deviceId > 0) {
                // Old keys are removed before the new values are set, so no stale key keeps
                // pointing at this entry. Removing key 0 or "" is harmless because the puts below
                // never store them.
                _deviceInfoById.remove(info.getDeviceId());
                info.setDeviceId(deviceId);
            }
            if (deviceIP.length() > 0) {
                _deviceInfoByIP.remove(info.getDeviceIP());
                info.setDeviceIP(deviceIP);
            }
        }

        // Now make sure it's in all relevant maps
        if (info.getDeviceId() > 0) {
            _deviceInfoById.put(info.getDeviceId(), info);
        }
        if (info.getDeviceIP().length() > 0) {
            _deviceInfoByIP.put(info.getDeviceIP(), info);
        }

        return info;
    }

    private void cleanupDeviceInfoIfRequired() {
        // 10 * 1000 * 60 = 600,000 ms.
        final long CLEANUP_PERIOD = 10 * 1000 * 60; // 10 mins, in millis
        if ((_lastCleanup + CLEANUP_PERIOD) < System.currentTimeMillis()) {
            cleanupMap(_deviceInfoById);
            cleanupMap(_deviceInfoByIP);

            _lastCleanup = System.currentTimeMillis();
        }
    }

    /**
     * Removal goes through the iterator so the map can be changed while iterating. An entry is
     * dropped once its last user activity is more than 7,200,000 ms (two hours) old; otherwise
     * only an expired session is cleared and the device entry is kept.
     */
    private void cleanupMap(Map<?, DeviceInfo> map) {

        final long MAX_INACTIVITY_AGE = 2 * 1000 * 60 * 60; // 2 hours, in millis
        Iterator<DeviceInfo> it = map.values().iterator();
        while (it.hasNext()) {
            DeviceInfo devInfo = it.next();
            if ((devInfo.getLastUserActivity() + MAX_INACTIVITY_AGE) < System.currentTimeMillis()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Device info old, expire. " + devInfo);
                }
                it.remove();
            } else {
                XeroxManager.XeroxLoginSession login = devInfo.getCurrentLogin();
                if (login != null && login.isSessionExpired()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Session expired - " + login);
                    }
                    devInfo.setCurrentLogin(null);
                }
            }
        }
    }

    /**
     * Holds one device's keys, current login session and timestamps. Activity starts at creation
     * and must be refreshed with updateLastUserActivity, or the sweep expires the entry.
     */
    public static class DeviceInfo {

        private XeroxManager.XeroxLoginSession _currentLogin;
        private long _deviceId; // May be 0. Either device id or device IP is defined.
        private String _deviceIP = ""; // Either device id or device IP is defined. IP address will be in lower case
        private long _lastUserActivity = 0L;
        private final long _createdTime;

        public DeviceInfo() {
            _lastUserActivity = System.currentTimeMillis();
            _createdTime = System.currentTimeMillis();
        }

        public synchronized XeroxManager.XeroxLoginSession getCurrentLogin() {
            return _currentLogin;
        }

        public synchronized void setCurrentLogin(XeroxManager.XeroxLoginSession currentLogin) {
            _currentLogin = currentLogin;
        }

        public synchronized long getDeviceId() {
            return _deviceId;
        }

        public synchronized void setDeviceId(long deviceId) {
            _deviceId = deviceId;
        }

        public synchronized String getDeviceIP() {
            return _deviceIP;
        }

        public synchronized void setDeviceIP(String deviceIP) {
            _deviceIP = deviceIP;
        }

        public synchronized long getLastUserActivity() {
            return _lastUserActivity;
        }

        public synchronized void updateLastUserActivity() {
            _lastUserActivity = System.currentTimeMillis();
        }

        public synchronized long getCreatedTime() {
            return _createdTime;
        }

        @Override
        public synchronized String toString() {
            return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE);
        }
    }
}
