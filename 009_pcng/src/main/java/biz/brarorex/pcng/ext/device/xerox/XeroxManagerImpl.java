package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceConnection.XeroxJob;
import biz.brarorex.pcng.ext.device.xerox.XeroxDeviceInfoStore.DeviceInfo;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthUserAccountLookup;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manager class for Xerox device logins, card reads, off-box validation and
 * job processing.
 */
public class XeroxManagerImpl implements XeroxManager {

	private static final Log logger = LogFactory
			.getLog(XeroxManagerImpl.class);

	private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
	private UserManager _userManager;
	private AccountManager _accountManager;
	private PrinterManager _printerManager;
	private PrintEventManager _printEventManager;
	private ConfigManager _configManager;
	
	public XeroxManagerImpl() {
	}

	private final XeroxDeviceInfoStore _deviceStore = new XeroxDeviceInfoStore();
	
	/**
	 * Search for a current, non-expired login session for the particular
	 * device.
	 * 
	 * @param deviceIP
	 * @return the session, or null if none is found.
	 */
	public XeroxLoginSession getLoginSessionForWebRelease(String deviceIP) {
		
		// IPs are trimmed and lower-cased so they match the form stored by registerDeviceLogin. A
		// null IP becomes an empty string.
		deviceIP = StringUtils.trimToEmpty(deviceIP).toLowerCase();
		
		XeroxLoginSession session = null;
		// The store lookup and the activity updates are done while holding this manager's lock.
		synchronized (this) {
			
			// First try to find the session in the deviceInfo store
			DeviceInfo info = _deviceStore.getInfoByDeviceIP(deviceIP);
			if (logger.isDebugEnabled()) {
				logger.debug("Looking for Xerox login session for device IP: "
						+ deviceIP + " DeviceInfo: " + info);
			}
			if (info != null) {
				// Any web-release query counts as user activity on the device, even when no usable
				// session is found.
				info.updateLastUserActivity();
				XeroxLoginSession login = info.getCurrentLogin();
				if (logger.isDebugEnabled()) {
					logger.debug("Xerox session: " + login);
				}
				// An expired session is left in the store but not returned, so the caller gets
				// null.
				if (login != null && !login.isSessionExpired()) {
					session = info.getCurrentLogin();
					// Returning a session restarts its inactivity window.
					session.updateActivityTime();
					if (logger.isDebugEnabled()) {
						logger.debug("Found session: " + session);
					}
				}
			}
		}
		return session;

	}

	/**
	 * Returns null for a device the store has never seen. Only the store read is done under the
	 * lock.
	 */
	public Date getDeviceLastUserActivityTime(long deviceId) {
		DeviceInfo info;
		synchronized (this) {
			info = _deviceStore.getInfoByDeviceId(deviceId);
		}
		if (info == null) {
			return null;
		}
		return new Date(info.getLastUserActivity());
	}

	/**
	 * Save or update the last login for this device.
	 * 
	 * @param deviceId
	 *            ID of the device that authenticated
	 * @param deviceIP
	 *            IP Address of the device that authenticated
	 * @param userName
	 *            The user name used to authenticate
	 * 
	 * @return the new login session.
	 */
	public XeroxLoginSession registerDeviceLogin(long deviceId, String deviceIP,
			String userName) {
		
		deviceIP = StringUtils.trimToEmpty(deviceIP).toLowerCase();
		// User names are lower-cased so the session holds one form, whatever case the device sent.
		userName = StringUtils.trimToEmpty(userName).toLowerCase();

		// Find the device info in the store, creating it if required
		DeviceInfo info = _deviceStore.getDeviceInfoAndCreateIfRequired(
				deviceId, deviceIP);

		info.updateLastUserActivity();

		// Find out if a timeout is specified in the config.
		int timeoutSecs = getDeviceInactivityTimeoutSecs(deviceId);

		// The timeout is converted to milliseconds using long arithmetic, so 120 seconds becomes
		// 120000 ms.
		XeroxLoginSession session = new XeroxLoginSession(userName, deviceId,
				timeoutSecs * 1000L);
		// Only one login is kept per device; this replaces any earlier session.
		info.setCurrentLogin(session);

		if (logger.isDebugEnabled()) {
			logger.debug("New Xerox login session: " + session);
		}

		return session;
	}

	/**
	 * Clear the login details for this device, if any.
	 * 
	 * @param deviceIP
	 */
	public void clearDeviceLogin(String deviceIP) {
		
		deviceIP = StringUtils.trimToEmpty(deviceIP).toLowerCase();
		
		// Does nothing when no device info exists for this IP.
		DeviceInfo info = _deviceStore.getInfoByDeviceIP(deviceIP);
		if (info != null) {
			info.setCurrentLogin(null);
		}
	}

	/**
	 * This cache captures the card no. of the last card swipe per device, to
	 * link to a login action for the same device. Entries expire 30 seconds
	 * after they are written.
	 */
	private final Cache<Long, String> _deviceLastCardRead = CacheBuilder
			.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build();

	/**
	 * Store the username of the last successful card swipe login
	 */
	private final Map<Long, String> _deviceLastCardLogin = Collections
			.synchronizedMap(new HashMap<Long, String>());

	/**
	 * Store the card Id from the last card swipe. Will be associated with a
	 * login action.
	 */
	public void registerDeviceCardRead(long deviceId, String cardNo) {
		logger.debug("Registering card swipe for device id: " + deviceId
				+ ", card: " + cardNo);
		// A later swipe on the same device overwrites the earlier card and restarts the 30 second
		// expiry.
		_deviceLastCardRead.put(deviceId, cardNo);
	}

	/**
	 * Returns the card Id from the last card swipe for the specified device.
	 */
	public String getLastDeviceCardRead(long deviceId) {
		// Returns null once the entry has expired or has been cleared by a successful card login.
		return _deviceLastCardRead.getIfPresent(deviceId);
	}

	/**
	 * Register the result of the last card swipe. The user name associated
	 * with this card will be linked to the device.
	 */
	public void registerDeviceCardLogin(long deviceId, String userName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Register card login for user: " + userName);
		}
		// This entry never expires; it is kept until the next card login on the same device
		// overwrites it.
		_deviceLastCardLogin.put(deviceId, userName);

		// Clear the card read status as it was successfully read.
		_deviceLastCardRead.invalidate(deviceId);
	}

	/**
	 * Returns the last logged-in user for the specified id. Or null if none is
	 * found.
	 */
	public String getLastDeviceCardLogin(long deviceId) {
		return _deviceLastCardLogin.get(deviceId);
	}

	/**
	 * Return the device inactivity timeout as configured on the device, or a
	 * default if none is configured.
	 * 
	 * @return The timeout in seconds.
	 */
	private int getDeviceInactivityTimeoutSecs(long deviceId) {
		// A missing, blank or non-numeric setting falls back to 120 seconds. A parsed value is
		// used as is, including zero or negative.
		String timeoutSecsStr = getExtDevIntAPI().getDeviceConfig(deviceId,
				"system.inactivity-timeout-secs");
		int timeoutSecs;
		try {
			timeoutSecs = Integer.parseInt(timeoutSecsStr);
		} catch (Exception e) {
			timeoutSecs = 120;
		}
		return timeoutSecs;
	}

	/**
	 * Authenticate a user for Xerox off-box authentication. Complete the user
	 * and account lookup.
	 * 
	 * @param deviceId
	 *            The device ID attempting to authenticate.
	 * @param userId
	 *            The user id presented by the device.
	 * @param accountId
	 *            (optional) The account code for the shared account.
	 * @return A response containing the standardized lookup result.
	 */
	public XeroxValidationResponse validateOffboxUserAndAccount(long deviceId,
			String userId, String accountId) {

		ExtDeviceIntegrationAPI api = getExtDevIntAPI();
		// A null type means the device is not registered.
		ExtDeviceType deviceType = api.getRegisteredDeviceType(deviceId);

		if (deviceType == null) {
			logger.error("Unknown xerox device with device id: " + deviceId);
			return XeroxValidationResponse.getInvalidResponse("Unknown device id: " + deviceId);
		}

		// Only EXT_XEROX devices may use off-box validation. Other types are rejected, and the
		// error is also written to the device's application log.
		if (!deviceType.getType().equals("EXT_XEROX")) {
			logger.error("Received an Xerox off-box authentication request from a non-off-box authentication device. Device ID: "
					+ deviceId + " Type: " + deviceType.getType());
			
			// Inform the user.
			api.appLogError(
							deviceId,
							"Performing Xerox Off-box validation for a device not configured as a Xerox "
									+ " Network Accounting device.  Please check the device configuration.");
			
			return XeroxValidationResponse.getInvalidResponse("Not a xerox off-box authentication device");
		}

		// =========================================================================================================
		// Start of normal lookup and access check

		UserAccountLookup lookupHelper = createAccountLookupHelper(deviceId);

		//
		// Perform the lookup
		//
		UserAccountLookup.LookupResult lookupResult = lookupHelper
				.lookupUserAndAccount(userId, accountId, true);
		// This lookup passes true as its third argument, whereas job processing passes false.
		if (!lookupResult.success) {
			return XeroxValidationResponse.getInvalidResponse(lookupResult.lookupErrorReason);
		}
		// The checks run in order: lookup, device access, then balance. The first one that fails
		// supplies the reason in the response.
		String userName = lookupResult.userName;
		Long sharedAccountId = lookupResult.sharedAccountId;

		// Check access to device
		if (!getExtDevIntAPI().checkDeviceLoginAccess(deviceId, userName)) {
			return XeroxValidationResponse.getInvalidResponse("No access to this device.");
		}

		// Check balance
		if (!hasSufficientBalanceToLogin(deviceId, userName, sharedAccountId)) {
			return XeroxValidationResponse.getInvalidResponse("Insufficient credit");
		}

		return XeroxValidationResponse.getValidResponse(userName, sharedAccountId);
	}

	/**
	 * Test whether the user (or shared account) has enough available credit
	 * to be allowed to log in. The UI re-direction is NOT performed by this
	 * method.
	 * 
	 * @param deviceId
	 * @param userName
	 * @param sharedAccountId
	 *            The shared account to check, or null.
	 * @return true if log-in should be permitted, and false otherwise.
	 */
	public boolean hasSufficientBalanceToLogin(long deviceId, String userName,
			Long sharedAccountId) {

		// Login is allowed if the credit covers one reference page. That page is priced as colour,
		// at the configured paper size (A4 by default), with duplex set from config.
		boolean hasBalance = true;

		ExtDeviceIntegrationAPI api = getExtDevIntAPI();

		double availableCredit = api.getAvailableCredit(deviceId, userName,
				sharedAccountId);

		// Negative available credit marks a user with unlimited balance, so no cost check is made.
		if (availableCredit < 0) {
			// This is a user with unlimited balance
		} else {

			// Get reference paper from cost config. (default: A4)
			PaperSizeEnum limitRefPaperSize = PaperSizeEnum.A4;
			String limitRefPaperSizeStr = api.getDeviceConfig(
					deviceId,
					"ext-device.xerox.limit-reference.paper-size");
			if (StringUtils.isNotBlank(limitRefPaperSizeStr)) {
				PaperSizeEnum tmp = PaperSizeEnum
						.findMatchingSize(limitRefPaperSizeStr);
				// A CUSTOM match means the configured size was not recognised, so A4 is kept.
				if (tmp != PaperSizeEnum.CUSTOM) {
					limitRefPaperSize = tmp;
				}
			}

			// Get reference duplex from cost config
			boolean limitRefDuplex = api
					.getDeviceConfig(
							deviceId,
							"ext-device.xerox.limit-reference.duplex")
					.toUpperCase().startsWith("Y");

			double limitRefCost = api.calculatePageCost(deviceId, userName,
					sharedAccountId, limitRefPaperSize,
					true, // colour
					limitRefDuplex);

			// A zero or negative reference cost always allows login, even with no credit.
			// Otherwise the credit must cover the cost to within 0.0001. For example, 0.09995
			// against 0.10 passes, but 0.0998 does not.
			if (limitRefCost <= 0) {
				logger.debug("Zero cost limit reference, allow access.");
			} else {
				// Tiny margin for any rounding errors, e.g.
				// binary double arithmetic
				if (availableCredit + 0.0001 < limitRefCost) {
					logger.debug("Not enough credit: " + availableCredit
							+ " LimitRefCost: " + limitRefCost);
					hasBalance = false;
				}
			}
		}
		return hasBalance;
	}
	
	/**
	 * Factory method for obtaining the right Xerox account lookup mode based on
	 * the available settings.
	 * 
	 * @param deviceId
	 * @return
	 */
	private UserAccountLookup createAccountLookupHelper(long deviceId) {
		AuthenticationOptions authOptions = getExtDevIntAPI()
				.getAuthenticationOptions(deviceId);

		// The EXT_XEROX_CAA type takes precedence over the card reader and auth-mode settings.
		ExtDeviceType type = getExtDevIntAPI().getRegisteredDeviceType(deviceId);
		if (type != null
				&& type.getType().equals("EXT_XEROX_CAA")) {
			return new ConvAuthUserAccountLookup(deviceId, getUserManager(),
					getAccountManager(), getExtDevIntAPI(), authOptions, true, true);
		} else if (authOptions.isAllowLoginByCard()
				&& authOptions.isNetworkCardReaderEnabled()) {

			// =========================================================================
			// Network card reader mode
			// =========================================================================
			return new JBACardReaderLookupMode(deviceId, this, getUserManager(),
					getAccountManager(), getExtDevIntAPI(),
					_configManager, authOptions, true, true);

		} else {
			// An auth-mode of "1" or "2" selects those modes. Any other value, including blank,
			// uses the combined lookup.
			String v = StringUtils.trimToEmpty(getExtDevIntAPI().getDeviceConfig(
					deviceId, "ext-device.xerox.auth-mode"));
			if ("1".equals(v)) {
				return new UserAccountLookupMode1(deviceId, getUserManager(),
						getAccountManager(), getExtDevIntAPI(), authOptions, true, true);
			} else if ("2".equals(v)) {
				return new UserAccountLookupMode2(deviceId, getUserManager(),
						getAccountManager(), getExtDevIntAPI(), authOptions, true, true);
			} else {
				// Default
				return new UserAccountLookupCombined(deviceId,
						getUserManager(), getAccountManager(),
						getExtDevIntAPI(), authOptions, true, true);
			}
		}
	}

	/**
	 * Process the xerox jobs received from the device. Lookup and translate the
	 * details and forward on to the PrintEvent manager.
	 * 
	 * @param deviceId
	 * @param xeroxJobs
	 */
	public List<PastPrintEvent> processDeviceJobs(long deviceId,
			List<XeroxJob> xeroxJobs) {

		// The converted events are returned even if some of them fail during processing; those
		// failures are only logged.
		List<PastPrintEvent> printEvents = convertXeroxJobsToPastPrintEvents(
				deviceId, xeroxJobs);

		processDeviceJobs(printEvents);
		return printEvents;
	}

	/**
	 * Process the specified list of PastPrintEvents
	 * 
	 * @param printEvents
	 *            the list of PastPrintEvents to process.
	 */
	public void processDeviceJobs(List<PastPrintEvent> printEvents) {
		// Each event is processed separately. An exception is logged and the loop continues, so
		// one bad event does not block the rest.
		for (PastPrintEvent pastPrintEvent : printEvents) {
			try {
				getPrintEventManager().processPastPrintEvent(pastPrintEvent);

			} catch (Exception e) {
				logger.error("Error processing past Xerox print event: "
						+ pastPrintEvent + ". " + e.getMessage(), e);
			}
		}
	}

	public List<PastPrintEvent> convertXeroxJobsToPastPrintEvents(
			long deviceId, List<XeroxJob> xeroxJobs) {

		Printer p = getPrinterManager().getPrinterById(deviceId);
		// For an unknown device nothing is recorded and an empty list is returned.
		if (p == null) {
			logger.error("No Xerox device with id: " + deviceId
					+ ".  Jobs information not recorded.");
			return Collections.emptyList();
		}

		List<PastPrintEvent> printEvents = convertToPastPrintEvents(deviceId,
				p, xeroxJobs);
		return printEvents;
	}

	/**
	 * Convert the Xerox jobs to PastPrintEvents.
	 * 
	 * @param deviceId
	 *            ID of the device
	 * @param p
	 *            Printer represented by this job info
	 * @param xeroxJobsIn
	 *            The job details from Xerox
	 * @return The print events to process.
	 */
	private List<PastPrintEvent> convertToPastPrintEvents(long deviceId,
			Printer p, List<XeroxJob> xeroxJobsIn) {


		// Jobs can either not exist on the device, or excluded
		// from logging due to settings.
		List<XeroxJob> xeroxJobs = removeIrrelevantJobs(deviceId, xeroxJobsIn);
		// Filtering happens before any user or account lookup is done.
		if (xeroxJobs.size() <= 0) {
			logger.debug("No jobs to log.");
			return Collections.emptyList();
		}

		AuthenticationOptions authOptions = getExtDevIntAPI()
				.getAuthenticationOptions(deviceId);

		// Don't log very old records.
		Date oldestLogTime = new Date(System.currentTimeMillis()
				- (3600000L * 2)); // The last 2 hours
		// There are two cutoffs. Jobs older than 7 days (604,800,000 ms) are dropped. Jobs between
		// 2 hours and 7 days old are kept but stamped with the processing time.
		Date ignoreJobsOlderThan = new Date(System.currentTimeMillis()
				- (3600L * 1000L * 24 * 7)); // The last 7 days

		if (logger.isDebugEnabled()) {
			logger.debug("Processing xerox jobs for device: "
					+ p.getDisplayName() + " Auth options: " + authOptions
					+ " Job count: " + xeroxJobs.size() + " Jobs: "
					+ xeroxJobs);
		}

		// Process the jobs.
		PastPrintEvent pe;
		List<PastPrintEvent> r = new ArrayList<PastPrintEvent>(xeroxJobs.size());
		// One lookup helper serves the whole batch.
		UserAccountLookup lookupHelper = createAccountLookupHelper(deviceId);
		for (XeroxJob xj : xeroxJobs) {
			
			if (xj.getJobTime().before(ignoreJobsOlderThan)) {
				logger.warn("Xerox job older than: " + ignoreJobsOlderThan
						+ ", and will not be logged. Job info: " + xj);
				continue;
			}

			//
			// Figure out the user and account
			//

			// 1. Get the username and account ID
			String userName;
			Long sharedAccountId;

			// When a lookup is required and it fails, the job is dropped without a log entry.
			// Otherwise the user id is used as the user name, and the account id is read as a
			// numeric shared account id, with blank meaning none.
			if (xj.isLookupRequired()) {
				logger.debug("Lookup required for xerox job: " + xj);
				UserAccountLookup.LookupResult lr = lookupHelper
						.lookupUserAndAccount(xj.getUserId(), xj.getAccountId(),
								false);
				if (!lr.success) {
					continue;
				}
				userName = lr.userName;
				sharedAccountId = lr.sharedAccountId;
			} else {
				userName = xj.getUserId();
				String accountIdStr = xj.getAccountId();
				if (StringUtils.isBlank(accountIdStr)) {
					sharedAccountId = null;
				} else {
					// A non-numeric account id throws NumberFormatException out of this method, so
					// no events from the batch are returned.
					sharedAccountId = Long.parseLong(accountIdStr);
				}

				logger.debug("Get shared acct " + sharedAccountId
						+ " from xerox job: " + xj);
			}

			//
			// Set up the PastPrintEvent
			//

			pe = new PastPrintEvent();

			if (xj.getJobTime().before(oldestLogTime)) {
				// If job is older than the time specified above, simply assign
				// the processing time as the job time.
				pe.setEventTime(new java.util.Date());
			} else {
				pe.setEventTime(xj.getJobTime());
			}

			pe.setServerName(p.getServerName());
			pe.setPrinterName(p.getPrinterName());
			pe.setAssociatedUser(userName);
			pe.setOverrideSharedAccountId(sharedAccountId);
			pe.setDuplex(xj.isDuplex());
			pe.setGrayScale(xj.getTotalColorPages() <= 0);
			// Each job is recorded as a single copy; the page counts carry the full total.
			pe.setCopies(1);
			pe.setTotalPages(xj.getTotalPages());
			pe.setTotalColorPages(xj.getTotalColorPages());
			pe.setJobID(xj.getJobId());
			// Paper size is given by its dimensions only, so the name is left empty.
			pe.setPaperSizeName("");
			pe.setPaperHeightMM(xj.getPaperHeightMM());
			pe.setPaperWidthMM(xj.getPaperWidthMM());
			pe.setJobType(xj.getJobType());

			// Set the document name
			if (xj.getJobType() == PrintJobType.COPY) {
				pe.setDocumentName(ExtDeviceUtils.getCopyDocumentName());
			} else if (xj.getJobType() == PrintJobType.SCAN) {
				pe.setDocumentName(ExtDeviceUtils.getScanDocumentName(xj
						.getScanDestination()));
			} else if (xj.getJobType() == PrintJobType.FAX) {
				pe.setDocumentName(ExtDeviceUtils.getFaxDocumentName(xj
						.getFaxNumber()));
			} else {
				pe.setDocumentName(""); // None available
			}

			// An invoice flag sent by the device wins. Without one, the event is invoiced by
			// default, or follows the shared account's setting when a shared account is set.
			if (xj.getInvoice() == null) {
				pe.setInvoice(true); // Invoice by default.
				
				// use account invoice value
				if (sharedAccountId != null) {
					boolean isInvoiced = getExtDevIntAPI().isSharedAccountInvoiced(null, sharedAccountId);
					logger.debug("Using account settings to set invoice to "
							+ isInvoiced);
					pe.setInvoice(isInvoiced);
				}
			} else {
				pe.setInvoice(xj.getInvoice());
			}
			pe.setComment(xj.getComment());

			r.add(pe);
		}
		return r;
	}

	/**
	 * Remove/filter jobs that should not be tracked: unsuccessful jobs, system
	 * generated jobs, jobs of an unknown type, copy/fax/scan jobs where the
	 * device function is not enabled, and zero page jobs.
	 */
	private List<XeroxJob> removeIrrelevantJobs(long deviceId,
			List<XeroxJob> jobs) {

		// Get the device function to exclude copies, fax and scan events
		Set<ExtDeviceFunction> devFunctions = getPrinterManager()
				.getPrinterById(deviceId).getExtDeviceFunctions();

		// The caller has already confirmed this device exists. Jobs owned by "System User" are
		// matched ignoring case.
		List<XeroxJob> r = new ArrayList<XeroxJob>(jobs.size());

		for (XeroxJob job : jobs) {
			if (!job.isSuccessfullyCompleted()) {
				logger.debug("Not tracking unsuccessfully completed job: "
						+ job);
			} else if ("System User".equalsIgnoreCase(job.getJobOwner())) {
				// Never track jobs that are generated by the system, e.g.
				// confirmation reports.
				logger.debug("Not tracking System generated job (e.g. confirmation report): "
						+ job);
			} else {

				PrintJobType type = job.getJobType();

				// A job with a null type is dropped. Types other than COPY, FAX and SCAN skip the
				// function checks and only need a positive page count.
				if (type == null) {
					// Type not handled
				} else if (type == PrintJobType.COPY
						&& !devFunctions.contains(ExtDeviceFunction.COPIER)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Not tracking copies, ignoring: " + job);
					}
				} else if (type == PrintJobType.FAX
						&& !devFunctions.contains(ExtDeviceFunction.FAX)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Not tracking faxes, ignoring: " + job);
					}
				} else if (type == PrintJobType.SCAN
						&& !devFunctions.contains(ExtDeviceFunction.SCANNER)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Not tracking scans, ignoring: " + job);
					}
				} else if (job.getTotalPages() <= 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("Ignoring zero page job: " + job);
					}
				} else {
					r.add(job);
				}
			}
		}
		return r;
	}

	public ExtDeviceIntegrationAPI getExtDevIntAPI() {
		return _extDeviceIntegrationAPI;
	}

	public void setExtDeviceIntegrationAPI(
			ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
		_extDeviceIntegrationAPI = extDeviceIntegrationAPI;
	}

	public UserManager getUserManager() {
		return _userManager;
	}

	public void setUserManager(UserManager userManager) {
		_userManager = userManager;
	}

	public AccountManager getAccountManager() {
		return _accountManager;
	}

	public void setAccountManager(AccountManager accountManager) {
		_accountManager = accountManager;
	}

	public PrinterManager getPrinterManager() {
		return _printerManager;
	}

	public void setPrinterManager(PrinterManager printerManager) {
		_printerManager = printerManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		this._configManager = configManager;
	}

	public ConfigManager getConfigManager() {
		return this._configManager;
	}

	/**
	 * The print event manager accessors are synchronized on this manager, unlike the other
	 * accessors.
	 */
	public synchronized PrintEventManager getPrintEventManager() {
		return _printEventManager;
	}

	public synchronized void setPrintEventManager(
			PrintEventManager printEventManager) {
		this._printEventManager = printEventManager;
	}
}
