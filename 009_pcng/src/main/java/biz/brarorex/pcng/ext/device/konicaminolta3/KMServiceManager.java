/*
 * Defines how per-device services are managed: devices are registered and removed by ID, and work
 * is done by passing a wrapper callback to a with* method. That method looks up the device and
 * hands the callback either the device service, a user session or a pull-print session. The nested
 * interfaces describe those three views and their callbacks. PreAuthResult is the three-valued
 * outcome of preAuthenticate, checkPin and setAccount.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.List;

public interface KMServiceManager {


	/**
	 * Passed to newDevice; the implementation hands it straight to the KMDeviceImpl constructor.
	 */
	public static interface StatusCallback {
		public void updateExternalStatus(String status, boolean busy);
	}

	/**
	 * device service
	 */
	public static interface DeviceService {

		public void confirmConnect();

		public PreAuthResult preAuthenticate(String userName, String password, String cardNumber, String pin) throws ServiceException;
		
		public PreAuthResult checkPin(String pin) throws ServiceException;
		
		public PreAuthResult setAccount(String accountName, String pin) throws ServiceException;
		
		public void authenticate() throws ServiceException;
		
		
		public String decodeCard(String cardSecret, String format, int decodeResult, byte[] dataBuffer) throws ServiceException;
		
		public int getAccountCount(String userID) throws ServiceException;

		public List<String> getAccountNames(String userID, int from, int count) throws ServiceException;
		
		public int getUserCount();
		
		public List<String> getUserNames(int from, int count);
	}

	
	
	public static interface PullPrintSession {
		public String getSessionID();
		public void setPrintLimitation(short paperSize, short colorMode);
		public void getApplicationConfiguration();
		
		public void updateJobList();
		public int getJobCount();
		public List<Integer> getJobIDs(int from, int count);
		public String getJobDisplaySummary(int jobID) throws ServiceException;
		public List<String> getJobDisplayDetails(int jobID) throws ServiceException;
		
		public String getJobListTitle();
		public String getJobDetailsTitle();

		public String getJobDetailsLink();

		public List<String> printJobs(List<Integer> validJobIDs) throws ServiceException;
		public List<String> printAllJobs() throws ServiceException;

		public void deleteJobs(List<Integer> validJobIDs) throws ServiceException;
		public void deleteAllJobs() throws ServiceException;
		
		public void disconnect();
	}
	
	
	/**
	 * user session - 
	 * represents a connected and authenticated panel user
	 */
	public static interface UserSession {
		
		public long getId();
		
		public List<String> getLoginMessage();
		
		public String getAccountName();
		
		public String getRealUsername();

		public String getEmailAddress();
		
		public String getExternalUsername();
		
		public void getFunctionLimitation();
		public boolean canColorCopy();
		public boolean isTracking(ExtDeviceIntegrationAPI.JobType jobType);

		public String calculateCopyPageCost(PaperSizeEnum[] paperSizesToUse, boolean isPrinterColor, boolean sameSideDuplex);

		public String calculateScanPageCost();

		public String calculateFaxPageCost();

		public void addJobDetails(ExtDeviceIntegrationAPI.JobDetails jobDetails);

		public void addCopyJobDetails(List<ExtDeviceIntegrationAPI.CopyDetails> copyDetails, int x, int numberCalculated);

		public String getCounterTicket();
		public void returnCounterTicket();

		/** returns the pull print session for this panel user session */
		public PullPrintSession startPullPrintSession();
		
		/** simple string description */
		public String toString();
	}

	
	/**
	 * Callbacks for the with* methods; a ServiceException thrown from run reaches the with* caller
	 * after the status refresh.
	 */
	public static interface UserSessionWrapper {
		public void run(UserSession session) throws ServiceException;
	}
	
	
	

	/**
	 * Receives the DeviceService registered under the ID given to withDevice.
	 */
	public static interface DeviceWrapper {
		public void run(DeviceService service) throws ServiceException;
	}
	
	
	/**
	 * Receives the pull-print session looked up by ID on the current panel user's session.
	 */
	public static interface PullPrintSessionWrapper {
		public void run(PullPrintSession session) throws ServiceException;
	}

	
	public static enum PreAuthResult {
		pinRequired,
		accountRequired,
		ok
	}
	
	
	
	
	/**
	 * Throws SetupException if the ID is already registered; the returned service is the one later
	 * handed to DeviceWrapper callbacks.
	 */
	public DeviceService newDevice(long deviceID, String internalName, StatusCallback statusCallback, boolean eagerTimeout) throws SetupException;
	
	/**
	 * Throws SetupException if the ID is not registered.
	 */
	public void removeDevice(long deviceID) throws SetupException;

	
	public void withDevice(long deviceID, DeviceWrapper wrapper) throws ServiceException;
	

	/**
	 * The implementation passes panelCookie as the user ID for the session lookup, and does not
	 * call the wrapper when no session is returned.
	 */
	public void withUserSession(long deviceID, long panelCookie, UserSessionWrapper wrapper, boolean mustExist) throws ServiceException;
	
	public void withPullPrintSession(long deviceID, String sessionID, PullPrintSessionWrapper wrapper) throws ServiceException;

	/**
	 * Runs the wrapper against the device's current panel user session rather than one chosen by
	 * ID.
	 */
	public void withCurrentUserSession(long deviceID, UserSessionWrapper wrapper) throws ServiceException;
}
