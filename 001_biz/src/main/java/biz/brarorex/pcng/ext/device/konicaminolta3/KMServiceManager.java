/*
 * Declares how device services are registered, removed and reached, and the nested types those
 * services expose. Callers never get a device, user session or pull print session straight from
 * the manager. Instead they pass a wrapper whose run method receives it, and the implementation
 * can work before and after each call. Access follows a chain: a device service yields user
 * sessions, and a user session starts or finds pull print sessions. StatusCallback lets an
 * implementation report a status string and a running flag outward.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import com.papercut.server.lang.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.tuple.Pair;

import java.util.List;
import java.util.Set;

public interface KMServiceManager {

	/**
	 * Registers and returns a new device service; the implementation in this package refuses an ID
	 * that is already registered.
	 */
	DeviceService newDevice(
			long deviceID,
			String deviceName,
			StatusCallback statusCallback,
			short authAppNo,
			Set<PreAuthResult> authScreens,
			boolean allowHostBasedLogin,
			SoapOutbound soapOutbound) throws SetupException;

	/**
	 * Fails with SetupException when the ID is not registered.
	 */
	void removeDevice(long deviceID) throws SetupException;

	void withDevice(long deviceID, DeviceWrapper wrapper) throws ServiceException;

	/**
	 * mustExist is forwarded to the device's session lookup; if that lookup yields null, the
	 * wrapper is not run.
	 */
	void withUserSession(long deviceID, long userID, UserSessionWrapper wrapper, boolean mustExist) throws ServiceException;

	void withCurrentUserSession(long deviceID, UserSessionWrapper wrapper) throws ServiceException;

	void withPullPrintSession(long deviceID, String sessionID, PullPrintSessionWrapper wrapper) throws ServiceException;

	/**
	 * Callback types for the with methods; a ServiceException thrown from run propagates to the
	 * caller of the with method.
	 */
	interface DeviceWrapper {
		void run(KMServiceManager.DeviceService deviceService) throws ServiceException;
	}

	interface UserSessionWrapper {
		void run(KMServiceManager.UserSession session) throws ServiceException;
	}

	interface PullPrintSessionWrapper {
		void run(PullPrintSession session) throws ServiceException;
	}

	@SuppressWarnings({ "UnusedDeclaration" })
	interface UserSession {

		String getRealUsername();

		String getEmailAddress();

		String getExternalUsername();

		long getId();

		List<String> getLoginMessage();

		String getAccountName();

		void getFunctionLimitation();

		boolean canColorCopy();

		boolean isTracking(ExtDeviceIntegrationAPI.JobType type);

		String calculateCopyPageCost(PaperSizeEnum[] sizes, boolean isColor, boolean is2Sided);

		String calculateScanPageCost();

		String calculateFaxPageCost();

		void addJobDetails(ExtDeviceIntegrationAPI.JobDetails details);

		void addCopyJobDetails(List<ExtDeviceIntegrationAPI.CopyDetails> copyDetails, int jobId, int externalJobId);

		String getCounterTicket();

		void returnCounterTicket();

		// Starts a new pull print session for this user, while getPullPrintSession looks one up by
		// a session ID string.
		PullPrintSession startPullPrintSession() throws ServiceException;

		PullPrintSession getPullPrintSession(String sessionID) throws ServiceException;

		String toString();
	}

	@SuppressWarnings({ "UnusedDeclaration" })
	interface PullPrintSession {
		String getSessionID();

		void setPrintLimitation(short limitTypeID, short limitAttribute);

		void getApplicationConfiguration();

		void updateJobList();

		int getJobCount();

		// Takes a start and end position for paging through the job list, whose size getJobCount
		// reports.
		List<Integer> getJobIDs(int start, int end);

		String getJobDisplaySummary(int appJobID) throws ServiceException;

		List<String> getJobDisplayDetails(int appJobID) throws ServiceException;

		String getJobListTitle();

		String getJobDetailsTitle();

		String getJobDetailsLink();

		List<String> printJobs(List<Integer> ids) throws ServiceException;

		List<String> printAllJobs() throws ServiceException;

		void deleteJobs(List<Integer> queueIDs) throws ServiceException;

		void deleteAllJobs() throws ServiceException;

		void disconnect();
	}

	/**
	 * Returned by preAuthenticate, checkPin, setAccount and associateCard; newDevice also takes a
	 * Set of these values as authScreens.
	 */
	enum PreAuthResult {
		pinRequired,
		newPinRequired,
		selfAssocRequired,
		accountRequired,
		ok
	}

	interface DeviceService {
		void confirmConnect();

		PreAuthResult preAuthenticate(String deviceUsername, String deviceDomain, String clientIPAddress, String cardNo) throws ServiceException;

		PreAuthResult checkPin(String pin) throws ServiceException;

		PreAuthResult setAccount(String accountName, String accountPin) throws ServiceException;

		void authenticate() throws ServiceException;

		String decodeCard(String cardReaderID, String cardNo, int cardType, byte[] custom) throws ServiceException;

		int getAccountCount(String filter) throws ServiceException;

		/**
		 * Paged by start and end, using the same filter string that getAccountCount takes.
		 */
		List<Pair<String, String>> getAccountNames(String filter, int start, int end) throws ServiceException;

		int getUserCount();

		List<String> getUserNames(int start, int end);

		PreAuthResult associateCard(String cardNo, String username, String password) throws ServiceException;

		void networkCardRead(String cardNo) throws ServiceException;

		/**
		 * The manager's withCurrentUserSession and withPullPrintSession both start from this
		 * session.
		 */
		UserSession getCurrentPanelUserSession() throws ServiceException;

		UserSession getCurrentPanelOrHostBasedUserSession() throws ServiceException;

		void tentativeOrphanAdoption(long newDeviceID);
	}

	/**
	 * Passed to newDevice so a device can report a status string and a running flag back to its
	 * owner.
	 */
	interface StatusCallback {
		void updateExternalStatus(String status, boolean running);
	}
}
