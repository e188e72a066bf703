package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang.builder.ToStringBuilder;

public interface XeroxManager {

    /**
     * Final login check for the Xerox off-box auth service
     */
    public XeroxValidationResponse validateOffboxUserAndAccount(long deviceId, String xeroxUserId, String xeroxAccountId);
    
    /**
     * Check that the given user has sufficient credit to login to the given device.
     */
    public boolean hasSufficientBalanceToLogin(long deviceId, String userName, Long sharedAccountId);
    
    /**
     * Register the user device session.
     */
    public XeroxLoginSession registerDeviceLogin(long deviceId, String deviceIP, String userName);

    /**
    *
    * Register that a card swipe has occurred.
    * We will store this in a cache to make having the info available from controller classes easier.
    */
    public void registerDeviceCardRead(long deviceId, String cardNo);

    /**
    *
    * Gets the last card that was read by this device.
    * @return card num
    */
    public String getLastDeviceCardRead(long deviceId);

    /**
    *
    * Register a swipe card login.
    */
    public void registerDeviceCardLogin(long deviceId, String userName);

    /**
    *
    * Gets the user associated with the last card login for this device.
    * @return username
    */
    public String getLastDeviceCardLogin(long deviceId);
    
    /**
     * Terminate the device session.
     */
    public void clearDeviceLogin(String deviceIP);
    
    /**
     * Get the login session to perform a web print release with.
     * 
     * The device is looked up by its IP address.
     */
    public XeroxLoginSession getLoginSessionForWebRelease(String deviceIP);

    /**
     * Process a job log from the device
     * 
     * @return A pair of user-id and shared account id (if known)  
     */
    public Optional<Pair<String, /*shared account id=*/Long>> processDeviceJob(long deviceId, XeroxDeviceConnection.XeroxJob job);
    
    /**
     * Gets the last time we hear from the device with authenticated user activity.
     */
	public Date getDeviceLastUserActivityTime(long deviceId);
	
	/**
	 * Whether the device is registered and does exist.
	 */
	public boolean isDeviceRegistered(long deviceId);

    public static final class XeroxValidationResponse {

        private final boolean _valid;
        private final String _errorMessage;
        private final String _validUserName;
        private final Long _validSharedAccountId;

        public static XeroxValidationResponse getInvalidResponse(String errorMessage) {
            return new XeroxValidationResponse(false, errorMessage, null, null);
        }

        public static XeroxValidationResponse getValidResponse(String validUserName, Long validSharedAccountId) {
            return new XeroxValidationResponse(true, null, validUserName, validSharedAccountId);
        }

        private XeroxValidationResponse(boolean valid, String errorMessage, String validUserName, Long validSharedAccountId) {

            _valid = valid;
            _errorMessage = errorMessage;
            _validUserName = validUserName;
            _validSharedAccountId = validSharedAccountId;
        }

        public boolean isValid() {

            return _valid;
        }

        public String getErrorMessage() {

            return _errorMessage;
        }
        
        public String getValidUserName() {
        	
        	return _validUserName;
        }
        
        public Long getValidSharedAccountId() {
        	
        	return _validSharedAccountId;
        }

        @Override
        public String toString() {

            return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE).toString();
        }
    }

    public static final class XeroxLoginSession {
        
        private final String _userName;
        private final long _deviceId;
        private final long _loginTime;
        private long _lastActivityTime;
        private final long _inactivityTimeoutMillis;

        public XeroxLoginSession(String userName, long deviceId, long inactivityTimeoutMillis) {

            _userName = userName;
            _deviceId = deviceId;
            _loginTime = System.currentTimeMillis();

            // Enforce a minimum timeout for xerox sessions.
            _inactivityTimeoutMillis = Math.max(inactivityTimeoutMillis, 20000);

            _lastActivityTime = _loginTime;
        }

        public boolean isSessionExpired() {
            
            long lastActivity = getLastActivityTime();
            if (lastActivity + _inactivityTimeoutMillis < System.currentTimeMillis()) {
                
                return true;
            }
            return false;
        }
        
        public String getUserName() {
            
            return _userName;
        }
        
        public long getLoginTime() {
            
            return _loginTime;
        }

        public synchronized long getLastActivityTime() {
            
            return _lastActivityTime;
        }

        public synchronized void updateActivityTime() {
            
            _lastActivityTime = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            
            return ObjectUtils.createToStringBuilder(this)
                    .append("userName", _userName)
                    .append("deviceId", _deviceId)
                    .append("loginTime", new Date(_loginTime))
                    .append("lastActivity", new Date(_lastActivityTime))
                    .append("timeoutMillis", _inactivityTimeoutMillis)
                    .append("expired", isSessionExpired())
                    .toString();
        }

        public long getDeviceId() {

            return _deviceId;
        }
    }
}
