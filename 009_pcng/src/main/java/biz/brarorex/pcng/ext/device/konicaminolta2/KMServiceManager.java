package biz.brarorex.pcng.ext.device.konicaminolta2;

import java.util.List;

/**
 * Callers register devices by ID, then reach a device or its sessions only through the with*
 * methods.
 */
public interface KMServiceManager {

	/**
	 * The ID must not already be registered; otherwise SetupException is thrown.
	 */
	DeviceService newDevice(long deviceID, String debugName, StatusCallback statusCallback) throws SetupException;

	/**
	 * Fails with SetupException when deviceID is not registered.
	 */
	void removeDevice(long deviceID) throws SetupException;

	/**
	 * Fails with ServiceException for an unregistered deviceID; exceptions from the wrapper reach
	 * the caller.
	 */
	void withDevice(long deviceID, DeviceWrapper wrapper) throws ServiceException;

	void withUserSession(long deviceID, long userID, UserSessionWrapper wrapper) throws ServiceException;

	/**
	 * Uses the session of whichever user is currently at the panel, not one chosen by user ID.
	 */
	void withCurrentUserSession(long deviceID, UserSessionWrapper wrapper) throws ServiceException;

	/**
	 * The session is found by sessionID within the current panel user's session.
	 */
	void withPullPrintSession(long deviceID, String sessionID, PullPrintSessionWrapper wrapper) throws ServiceException;

	public static interface DeviceService {

		/**
		 * Requests the service to check that it can connect to the device.
		 */
		void confirmConnect();

		/**
		 * Takes one value per login field: username, password, ID number, PIN, account and account
		 * list.
		 */
		UserSession authenticate(String username, String password, String id, String pin, String account, String accountList) throws ServiceException;

		/**
		 * Requests the device to translate the given card data into a form suitable
		 * for authentication.
		 * <p>
		 * It is up to the device how to convert the data, but returning the raw card
		 * data is a sensible option.
		 *
		 * @param cardNumber Card Number
		 * @param cardOne Card track record one
		 * @param cardtrack cardtrack
		 * @param cardInfo Card information
		 * @return The transformed card number.
		 * @throws ServiceException
		 */
		public String decodeCard(String cardNumber, String cardOne, int cardtrack, byte[] cardInfo)
				throws ServiceException;

		/**
		 * Gets the number of accounts available the panel user.
		 *
		 * @return The count.
		 */
		public int getAccountCount();

		/**
		 * Gets a subset of the accounts available to the panel user.
		 *
		 * @param start
		 *            The starting index (0-based inclusive).
		 * @param count
		 *            The number of accounts to get.
		 * @return The account names.
		 */
		public List<String> getAccountNames(int start, int count);

		/**
		 * Gets the number of users available the panel user.
		 *
		 * @return The count.
		 */
		public int getUserCount();

		/**
		 * Gets a subset of the users available to the panel user.
		 *
		 * @param start
		 *            The starting index (0-based inclusive).
		 * @param count
		 *            The number of users to get.
		 * @return The user names.
		 */
		public List<String> getUserNames(int start, int count);

	}

	public static interface UserSession {

		/**
		 * Gets the real username for the user.
		 *
		 * @return the username.
		 */
		String getRealUsername();

		/**
		 * Gets the username to display on the panel screen.
		 *
		 * @return the username.
		 */
		String getExternalUsername();

		/**
		 * Gets the user ID. This is uniquely generated for this session.
		 * 
		 * @return the user ID.
		 */
		long getId();

		/**
		 * Gets lines of login message to display on user panel.
		 * 
		 * @return The login message.
		 */
		List<String> getLoginMessage();

		/**
		 * Gets the accounting account for the panel user.
		 * 
		 * @return The accounting account.
		 */
		String getAccountName();
		
		void getFunctionLimitation();
		
		/**
		 * All arguments are positional ints, so the order must match exactly; swapping two
		 * neighbours still compiles.
		 */
		void notifyCounter(int copyBlack, int copyColor, int faxBlack, int faxColor, int printBlack,
				int printColor, int scanBlack, int scanColor, int copySinglePrints, int copyTwoSidePrints,
				int faxSinglePrints, int faxTwoSidePrints, int printSinglePrints, int printTwoSidePrints,
				int scanSinglePrints, int scanTwoSidePrints, int printColorSingle, int printColorTwoSide,
				int scanBlackSinglePrints, int scanBlackTwoSidePrints, int scanColorSinglePrints,
				int scanColorTwoSidePrints, int totalSinglePrints, int totalTwoSidePrints) throws ServiceException;

		/**
		 * Gets a PaperCut counter ticket for the user.
		 *
		 * @param ticketType
		 *            PRINT_LIMIT_TOTAL or PRINT_LIMIT_COLOR_MONO
		 * @param numberOfMonocoloredFirst
		 *            requested number of black and white
		 * @param numberOfColorFirst
		 *            requested number of color
		 * @return A ticket
		 */
		CounterTicket getCounterTicket(int ticketType, int numberOfMonocoloredFirst, int numberOfColorFirst);

		/**
		 * Return an unused counter ticket for the user.
		 *
		 * @param ticketType
		 *            PRINT_LIMIT_TOTAL or PRINT_LIMIT_COLOR_MONO
		 * @param numberOfMonocoloredFirst
		 *            requested number of black and white
		 * @param numberOfColorFirst
		 *            requested number of color
		 * @param monoUnused
		 *            true if mono tickets are returned
		 */
		void returnCounterTicket(int ticketType, int numberOfMonocoloredFirst, int numberOfColorFirst, boolean monoUnused);
		
		/**
		 * The returned session's ID is the one that withPullPrintSession later looks up.
		 */
		PullPrintSession startPullPrintSession();
		
		/**
		 * A ticket representing printing limits for the user in the panel
		 */
		public static interface CounterTicket {
			/**
			 * Pages the user may still print in monochrome under this ticket.
			 */
			int getMonochromeLimit();
			/**
			 * Pages the user may still print in color under this ticket.
			 */
			int getColorLimit();
		}
	}

	public static interface PullPrintSession {
		
		String getSessionID();
		
		void	setPrintLimitation(short limitationFlag, short limitationCounterType);

		void getApplicationConfiguration();

		/**
		 * Update the list of available print jobs for the user in the panel from the
		 * queues.
		 */
		void updateJobList();

		/**
		 * Gets the count of the print jobs available to the user on the panel.
		 * 
		 * @return The count.
		 */
		int getJobCount();

		/**
		 * Gets a subset of the available/selected print jobs. The job IDs can then be
		 * used to query details of jobs. You are unlikely to need to call this method
		 * directly.
		 * 
		 * @param startIndex
		 *            The index (0 based inclusive) of the first job to return.
		 * @param count
		 *            The number of jobs to return.
		 * @return The IDs.
		 */
		List<Integer> getJobIDs(int startIndex, int count);

		/**
		 * Gets the job summary for the job with given ID.
		 * 
		 * @param jobID
		 *            The ID of the job.
		 * @return The summary.
		 */
		String getJobDisplaySummary(int jobID) throws ServiceException;

		/**
		 * Gets the details for the job with given ID.
		 * 
		 * @param jobID
		 *            The ID of the job.
		 * @return The lines of details.
		 */
		List<String> getJobDisplayDetails(int jobID) throws ServiceException;

		String getJobListTitle();

		String getJobDetailsTitle();

		/**
		 * Request printing of the print jobs whose IDs are passed.
		 * 
		 * @param jobIDs
		 *            A list of the IDs of the jobs to print, in order.
		 * @return The list of IDs of jobs that failed printing.
		 */
		List<String> printJobs(List<Integer> jobIDs) throws ServiceException;

		/**
		 * Request printing of all the user's available/selected jobs.
		 * 
		 * @return The list of the IDs of jobs that failed to print.
		 */
		List<String> printAllJobs() throws ServiceException;

		/**
		 * Request the deletion of the print jobs whose IDs are passed.
		 * 
		 * @param jobIDs
		 *            A list of the IDs of the jobs to delete, in order.
		 */
		void deleteJobs(List<Integer> jobIDs) throws ServiceException;

		/**
		 * Request deletion of all of the user's available/selected jobs.
		 */
		void deleteAllJobs() throws ServiceException;
		
		void disconnect();
	}

	/**
	 * Callback for withDevice; a ServiceException it throws is passed on after the device status
	 * is refreshed.
	 */
	public static interface DeviceWrapper {

		void run(KMServiceManager.DeviceService deviceService) throws ServiceException;
	}

	/**
	 * Callback for withUserSession and withCurrentUserSession, run between two status refreshes.
	 */
	public static interface UserSessionWrapper {

		void run(KMServiceManager.UserSession userSession) throws ServiceException;
	}

	/**
	 * Callback for withPullPrintSession, given the session matching the requested ID.
	 */
	public static interface PullPrintSessionWrapper {

		void run(KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException;
	}
	
	/**
	 * An interface for handling status updates.
	 */
	public static interface StatusCallback {

		/**
		 * A callback for reporting an update to the status.
		 *
		 * @param statusString
		 *            A readable string describing the status.
		 * @param ready
		 *            True if the connector is ready.
		 */
		void updateExternalStatus(String statusString, boolean ready);
	}
}
