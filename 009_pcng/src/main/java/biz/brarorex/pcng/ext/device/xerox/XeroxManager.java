/*
 * Declares the service the Xerox device code uses for off-box user and account validation, login
 * sessions, card reads and job log processing, plus two value types. XeroxValidationResponse is
 * immutable and built only through its two factory methods. A valid response carries a user name
 * and an optional shared account id, and an invalid one carries only an error message.
 * XeroxLoginSession records who logged in on which device and when, and it expires once its last
 * activity is older than its inactivity timeout.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.XeroxJob;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Public management API for Xerox Integration.
 */
public interface XeroxManager {
	XeroxValidationResponse validateOffboxUserAndAccount(long deviceId, String userName, String accountName);
	
	boolean hasSufficientBalanceToLogin(long deviceId, String userName, Long sharedAccountId);
	
	XeroxLoginSession registerDeviceLogin(long deviceId, String userName, String accountName);
	
	/**
	 * XeroxExtDevice calls this for each network card read, keyed by its device id.
	 */
	void registerDeviceCardRead(long deviceId, String cardNo);
	
	String getLastDeviceCardRead(long deviceId);
	
	void registerDeviceCardLogin(long deviceId, String cardNo);
	
	String getLastDeviceCardLogin(long deviceId);

	void clearDeviceLogin(String userId);
	
	XeroxLoginSession getLoginSessionForWebRelease(String releaseCode);
	
	/**
	 * The device loop passes each downloaded batch here and does not use the returned list.
	 */
	List<PastPrintEvent> processDeviceJobs(long deviceId, List<XeroxJob> xeroxJobs);	
	
	void processDeviceJobs(List<PastPrintEvent> ppEvents);
	
	List<PastPrintEvent> convertXeroxJobsToPastPrintEvents(long deviceId, List<XeroxJob> xeroxJobs);
	
	/**
	 * The device loop uses this to shorten its download period after activity within the last 15
	 * minutes; null means no activity is recorded.
	 */
	Date getDeviceLastUserActivityTime(long deviceId);
	
	// inner classes	
	final class XeroxValidationResponse {
		private final boolean _valid;
		private final String _errorMessage;
		private final String _validUserName;
		private final Long _validSharedAccountId;
		
		/**
		 * Invalid results leave the user name and account id null.
		 */
		public static XeroxValidationResponse getInvalidResponse(String errorMessage) {
			return new XeroxValidationResponse(false, errorMessage, null, null);
		}

		/**
		 * Valid results leave the error message null; the shared account id may itself be null.
		 */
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
		
		public String toString() {
			return ToStringBuilder.reflectionToString(this, ObjectUtils.TO_STRING_STYLE).toString();
		}
	}
	
	final class XeroxLoginSession {
		private final String _userName;
		private final long _deviceId;
		private final long _loginTime;
		/**
		 * The only mutable field; it is read and written through synchronized methods so activity
		 * updates from one thread are seen by expiry checks in another.
		 */
		private long _lastActivityTime;
		private final long _inactivityTimeoutMillis;
		
		public XeroxLoginSession(String userName, long deviceId, long inactivityTimeoutMillis) {
			_userName = userName;
			_deviceId = deviceId;
			_loginTime = System.currentTimeMillis();
			// Timeouts under 20 seconds are raised to 20 seconds; example: 5000 becomes 20000,
			// while 60000 stays.
			_inactivityTimeoutMillis = Math.max(inactivityTimeoutMillis, 20 * 1000L);
			
			// Activity starts at login, so a new session expires one timeout after creation unless
			// updateActivityTime is called.
			_lastActivityTime = _loginTime;
		}
		
		public boolean isSessionExpired() {
			long lastActivity = getLastActivityTime();			
			// Expiry is strict: a session is still live at exactly lastActivity plus the timeout.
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
		
		/**
		 * Callers refresh this on each user action to push expiry back by one timeout.
		 */
		public synchronized void updateActivityTime() {
			_lastActivityTime = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			// Includes the computed expiry state, so the output depends on the current time.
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
