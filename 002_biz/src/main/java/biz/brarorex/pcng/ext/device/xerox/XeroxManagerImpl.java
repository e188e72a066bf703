/*
 * Keeps in-memory state for Xerox devices and turns device requests into login checks, sessions
 * and logged transactions. Off-box validation checks the registered device type, resolves the user
 * and shared account through a lookup helper chosen per device, then checks device access and
 * credit. Sessions are created per device by registerDeviceLogin and found again by IP for web
 * print release, while card swipes and card logins are kept in two separate per-device maps.
 * Completed jobs are filtered, matched to a user and account, converted to job details and logged
 * as device transactions.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthUserAccountLookup;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.FaxJobDetails;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.ScanJobDetails;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.PrinterManager;
import com.papercut.server.lang.service.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("xeroxManager")
public class XeroxManagerImpl implements XeroxManager {

    private static final Logger logger = LoggerFactory.getLogger(XeroxManagerImpl.class);
    private final ExtDeviceAPI _extDeviceAPI;
    private final UserManager _userManager;
    private final PrinterManager _printerManager;
    private final ConfigManager _configManager;

    /**
     * Holds one DeviceInfo per device, reachable by device ID or by IP; the session methods
     * normalise the IP the same way so every path finds the same entry.
     */
    private final XeroxDeviceInfoStore _deviceStore = new XeroxDeviceInfoStore();

    @Autowired
    public XeroxManagerImpl(final ExtDeviceAPI extDeviceAPI, final UserManager userManager, final PrinterManager printerManager,
                            final ConfigManager configManager) {

        _extDeviceAPI = extDeviceAPI;
        _userManager = userManager;
        _printerManager = printerManager;
        _configManager = configManager;
    }

    @Override
    public XeroxManager.XeroxLoginSession getLoginSessionForWebRelease(String deviceIP) {

        // Trimmed and lower-cased exactly as in registerDeviceLogin, so padded or mixed-case IPs
        // still match the stored entry.
        deviceIP = StringUtils.trimToEmpty(deviceIP).toLowerCase();
        XeroxLoginSession session = null;
        // Lookup, activity update and session check run as one step under the manager's lock.
        synchronized (this) {

            XeroxDeviceInfoStore.DeviceInfo info = _deviceStore.getInfoByDeviceIP(deviceIP);
            if (logger.isDebugEnabled()) {

                logger.debug("Looking for Xerox login session for device IP: " + deviceIP + " DeviceInfo: " + info);
            }
            if (info != null) {

                // Counts as user activity for the device even when no valid session is found
                // below.
                info.updateLastUserActivity();

                // Check the status of the current login...
                XeroxLoginSession login = info.getCurrentLogin();
                if (logger.isDebugEnabled()) {

                    logger.debug("Xerox session: " + login);
                }

                // An expired session is not removed here; the caller just gets null and the entry
                // stays until replaced or cleared.
                if (login != null && !login.isSessionExpired()) {

                    session = info.getCurrentLogin();
                    // Restarts the session's inactivity window from now, so each web release keeps
                    // the session alive.
                    session.updateActivityTime();

                    if (logger.isDebugEnabled()) {

                        logger.debug("Found session: " + session);
                    }
                }
            }
        }
        // Null when the IP is unknown or its session is missing or expired.
        return session;
    }

    @Override
	public Date getDeviceLastUserActivityTime(long deviceId) {

        XeroxDeviceInfoStore.DeviceInfo info;
		synchronized(this) {
			
			info = _deviceStore.getInfoByDeviceId(deviceId);
		}
		// An unknown device gives null rather than a date.
		if (info == null) {
			
			return null;
		}
		return new Date(info.getLastUserActivity());
	}

	@Override
	public boolean isDeviceRegistered(long deviceId) {
		
		// True whenever the device store holds an entry for this ID.
		return _deviceStore.getInfoByDeviceId(deviceId) != null;
	}
	
	@Override
    public XeroxManager.XeroxLoginSession registerDeviceLogin(long deviceId, String deviceIP, String userName) {

        // Both values are trimmed and lower-cased, so "  Alice " is stored as "alice" and later IP
        // lookups match.
        deviceIP = StringUtils.trimToEmpty(deviceIP).toLowerCase();
        userName = StringUtils.trimToEmpty(userName).toLowerCase();

        // Fetches the device's entry keyed by both ID and IP.
        XeroxDeviceInfoStore.DeviceInfo info = _deviceStore.getDeviceInfoAndCreateIfRequired(deviceId, deviceIP);
        info.updateLastUserActivity();

        // Enforce a device session timeout so that Xerox device sessions get cleaned up
        int timeoutSecs = getDeviceInactivityTimeoutSecs(deviceId);

        // Config seconds become milliseconds: 120 s gives 120000 ms, while 10 s gives 10000 ms,
        // which the session constructor raises to its 20000 ms floor.
        XeroxLoginSession session =
                new XeroxLoginSession(userName, deviceId, timeoutSecs * 1000L);

        // Replaces any earlier session for the device, so web release only finds the latest login.
        info.setCurrentLogin(session);
        if (logger.isDebugEnabled()) {

            logger.debug("New Xerox login session: " + session);
        }
        return session;
    }

    @Override
    public void clearDeviceLogin(String deviceIP) {

        // Same IP normalisation as registration; an IP with no entry is ignored.
        deviceIP = StringUtils.trimToEmpty(deviceIP).toLowerCase();
        XeroxDeviceInfoStore.DeviceInfo info = _deviceStore.getInfoByDeviceIP(deviceIP);
        if (info != null) {

            // From here getLoginSessionForWebRelease returns null for this IP until the next
            // login.
            info.setCurrentLogin(null);
        }
    }
    
    /**
     * Entries expire 30 seconds after being written, so getLastDeviceCardRead returns null for an
     * older swipe.
     */
    private final Cache<Long, String> _deviceLastCardRead = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build();
    /**
     * Last card-login user per device; entries never expire and are overwritten by the next card
     * login on the same device.
     */
    private final Map<Long, String> _deviceLastCardLogin = Collections.synchronizedMap(new HashMap<>());
    

    @Override
    public void registerDeviceCardRead(long deviceId, String cardNo) {
        
        logger.debug("Registering card swipe for device id: " + deviceId + ", card: " + cardNo);
        // Overwrites any earlier swipe for the device and restarts its 30-second expiry.
        _deviceLastCardRead.put(deviceId, cardNo);
    }
    
    @Override
    public String getLastDeviceCardRead(long deviceId) {
        
        // Null when no swipe was recorded or it has expired.
        return _deviceLastCardRead.getIfPresent(deviceId);
    }
    
    @Override
    public void registerDeviceCardLogin(long deviceId, String userName) {
        
        if (logger.isDebugEnabled()) {
            
            logger.debug("Register card login for user: "  + userName);
        }
        _deviceLastCardLogin.put(deviceId, userName);
        // Consumes the swipe: after a card login, getLastDeviceCardRead returns null for the
        // device until the next swipe.
        _deviceLastCardRead.invalidate(deviceId);
    }
    
    @Override
    public String getLastDeviceCardLogin(long deviceId) {
        
        // Null when no card login has been recorded for the device.
        return _deviceLastCardLogin.get(deviceId);
    }
    
    private int getDeviceInactivityTimeoutSecs(long deviceId) {
        String timeoutSecsStr = _extDeviceAPI.getDeviceConfig(deviceId, "system.inactivity-timeout-secs");
        int timeoutSecs;
        try {
            // A missing, blank or non-numeric value throws here and falls back to 120 seconds.
            timeoutSecs = Integer.parseInt(timeoutSecsStr);
        } catch (Exception e) {

            // By default be 2 minutes to login and perform a print job
            timeoutSecs = 120;
        }
        return timeoutSecs;
    }

    @Override
    public XeroxValidationResponse validateOffboxUserAndAccount(long deviceId, String userId, String accountId) {
    	
    	// Checks run in order and the first failure returns an invalid response with its reason:
    	// registered device, device type, user and account lookup, device access, then credit.
    	ExtDeviceType deviceType = _extDeviceAPI.getRegisteredDeviceType(deviceId);

        if (deviceType == null) {

        	logger.error("Unknown xerox device with device id: " + deviceId);
            return XeroxValidationResponse.getInvalidResponse("Unknown device id: " + deviceId);
        }
        
        // Only the exact type EXT_XEROX passes; any other type, including EXT_XEROX_CAA, is
        // rejected and an app log error is written for the device.
        if (!deviceType.getType().equals("EXT_XEROX")) {
            
            // This could be taken as a security problem!  If tinkering users have found a way to get the 
        	// device to communicate with PaperCut through these endpoints we'd like to know. 
            logger.error("Received an Xerox off-box authentication request from a non-off-box authentication device."
 	               + " Device ID: " + deviceId
 	               + " Type: " + deviceType.getType());
            
            String errStr = "Performing Xerox Off-box validation for a device not configured as a Xerox "
            		+ " Network Accounting device.  Please check the device configuration."; 
            _extDeviceAPI.appLogError(deviceId, errStr);
            
            return XeroxValidationResponse.getInvalidResponse("Not a xerox off-box authentication device");
        } 
        	
        UserAccountLookup lookupHelper = createAccountLookupHelper(deviceId);
        // Passes true as the last argument, where resolveUserAndAccount passes false for job
        // logging.
        UserAccountLookup.LookupResult lookupResult = lookupHelper.lookupUserAndAccount(userId, accountId, true);
        if (!lookupResult.success) {
        	
        	return XeroxValidationResponse.getInvalidResponse(lookupResult.lookupErrorReason);
        }
        String userName = lookupResult.userName;
        Long sharedAccountId = lookupResult.sharedAccountId;
        
        // Check if the user has access to the device.
        if (!_extDeviceAPI.checkDeviceLoginAccess(deviceId, userName)) {
            
            return XeroxValidationResponse.getInvalidResponse("No access to this device.");
        }
        
        // Check if the user has sufficient funds to login to this device
        if (!hasSufficientBalanceToLogin(deviceId, userName, sharedAccountId)) {
        	
        	return XeroxValidationResponse.getInvalidResponse("Insufficient credit");
        }
        
        return XeroxValidationResponse.getValidResponse(userName, sharedAccountId);
    }

    @Override
    public boolean hasSufficientBalanceToLogin(final long deviceId, final String userName, final Long sharedAccountId) {

        // Starts as allowed and is cleared only when the credit comparison below fails.
        boolean hasBalance = true;

        double availableCredit = _extDeviceAPI.getAvailableCredit(deviceId, userName, sharedAccountId);
        // A negative available credit skips every check below, so the method returns true.
        if (availableCredit >= 0.0) {

            // The reference size stays A4 unless the config holds a non-blank value that matches a
            // known size other than CUSTOM.
            PaperSizeEnum limitRefPaperSize = PaperSizeEnum.A4;
            String limitRefPaperSizeStr = _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.limit-reference.paper-size");
            if (StringUtils.isNotBlank(limitRefPaperSizeStr)) {

                PaperSizeEnum matchedSize = PaperSizeEnum.findMatchingSize(limitRefPaperSizeStr);
                if (matchedSize != PaperSizeEnum.CUSTOM) {

                    limitRefPaperSize = matchedSize;
                }
            }

            // Duplex is on when the config value starts with Y in any case, e.g. "yes" or "Y".
            boolean limitRefDuplex =
                    _extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.limit-reference.duplex").toUpperCase().startsWith("Y");

            double limitRefCost = _extDeviceAPI.calculatePageCost(deviceId, userName, sharedAccountId, limitRefPaperSize, true,
                    limitRefDuplex);

            // A zero cost limit reference is treated as sufficient credit.
            if (limitRefCost <= 0.0) {

                logger.debug("Zero cost limit reference, allow access.");
            } else if (availableCredit + 0.0001 < limitRefCost) {

                // Reached when credit plus 0.0001 is still below the reference cost: credit 0.10
                // against a cost of 0.10 passes, since 0.1001 is not below 0.10, while 0.09 fails.
                logger.debug("Not enough credit: " + availableCredit + " LimitRefCost: " + limitRefCost);
                hasBalance = false;
            }
        }
        return hasBalance;
    }
    
    private UserAccountLookup createAccountLookupHelper(long deviceId) {
    	
    	// The options are read once and handed to whichever helper is built.
    	AuthenticationOptions authOptions = _extDeviceAPI.getAuthenticationOptions(deviceId);
    	
    	ExtDeviceType type = _extDeviceAPI.getRegisteredDeviceType(deviceId);
    	// Tried in order and the first match wins: a CAA device type, then card login with a
    	// network card reader enabled, then auth-mode 1 or 2, and otherwise the combined lookup.
    	if (type != null && type.getType().equals("EXT_XEROX_CAA")) {
    		
    		return new ConvAuthUserAccountLookup(deviceId, _userManager, _extDeviceAPI, authOptions, true, true); 
    	}

        if (authOptions.isAllowLoginByCard() && authOptions.getNetworkCardReaderConfig().isNetworkCardReaderEnabled()) {

            // Unlike the other helpers, this one also receives this manager.
            return new JBACardReaderLookupMode(deviceId, this, _userManager, _extDeviceAPI, _configManager, authOptions,
                    true, true);
        }
    	
        // A missing or blank mode trims to empty and falls through to the combined lookup.
        String authMode = StringUtils.trimToEmpty(_extDeviceAPI.getDeviceConfig(deviceId, "ext-device.xerox.auth-mode"));
        if ("1".equals(authMode)) {
    	   return new UserAccountLookupMode1(deviceId, _userManager, _extDeviceAPI, authOptions, true, true);
        }
        if ("2".equals(authMode)) {
    	   return new UserAccountLookupMode2(deviceId, _userManager, _extDeviceAPI, authOptions, true, true);
        }

        return new UserAccountLookupCombined(deviceId, _userManager, _extDeviceAPI, authOptions, true, true);
    }

    @Override
    @Transactional
    public Optional<Pair<String, Long>> processDeviceJob(long deviceId, XeroxDeviceConnection.XeroxJob job) {
    	
    	logger.debug("Processing xerox job for device: {}. Job: {}", deviceId, job);

        // Jobs the filter rejects for this printer's external device functions are neither
        // resolved nor logged, and the method returns empty.
        boolean isValidJob = new XeroxJobFilter(_printerManager.getPrinterById(deviceId).getExtDeviceFunctions()).test(job);
        if (!isValidJob) {
            return Optional.empty();
        }

        // A completion time not after two hours ago is replaced by now: a job finished three hours
        // ago is logged with the current time, one finished ten minutes ago keeps its own time.
        Date oldestLogTime = new Date(System.currentTimeMillis() - (2 * 60 * 60 * 1000L)); // two hours
        Date loggedTime = Optional.of(job.getJobCompletedTime()).filter(oldestLogTime::before).orElse(new Date());

        UserAccountLookup lookupHelper = createAccountLookupHelper(deviceId);
        // An empty result means the lookup failed; then nothing is logged and empty is returned.
        Optional<Pair<String, /*shared account id=*/Long>> uap = resolveUserAndAccount(lookupHelper, job);

        // The document name override is set for copy, scan and fax, and is empty for other job
        // types.
        uap.ifPresent(userAccountPair -> _extDeviceAPI.logDeviceTransaction(deviceId, loggedTime, userAccountPair.get0(),
                userAccountPair.get1(), convertXeroxJobToJobDetails(job), getDocumentNameOverride(job), -1, job.getComment(),
                job.getInvoice()));

        return uap;
    }
    
    private Optional<Pair<String, /*shared account id=*/Long>> resolveUserAndAccount(
            UserAccountLookup lookupHelper, XeroxDeviceConnection.XeroxJob job) {
        
        String userName;
        Long sharedAccountId;
        // Jobs flagged for lookup go through the helper; otherwise the job's user ID is used
        // directly as the user name.
        if (job.isLookupRequired()) {

            logger.debug("Lookup required for xerox job: " + job);
            UserAccountLookup.LookupResult lr = lookupHelper.lookupUserAndAccount(job.getUserId(), job.getAccountId(), false);
            if (!lr.success) {
                
                return Optional.empty();
            }
            userName = lr.userName;
            sharedAccountId = lr.sharedAccountId;
        
        } else {
            
            userName = job.getUserId();
            
            // The account ID is parsed as a number: "42" gives 42, while null, blank, non-numeric
            // or "-1" all give no shared account.
            sharedAccountId = Optional.ofNullable(job.getAccountId())
                    .filter(StringUtils::isNotBlank)
                    .map(acc -> {
                        try {
                            long accNo = Long.parseLong(acc);

                            // An account number of -1 means no shared account
                            return accNo == -1 ? null : accNo;
                      } catch (Exception e) {
                          
                          return null;
                      }
                    })
                    .orElse(null);            
            logger.debug("Get shared acct {} from xerox job: {}", sharedAccountId, job);
        }
        
        // The pair is present even without a shared account, with null as its second value.
        return Optional.of(Pair.from(userName, sharedAccountId));
    }

    private String getDocumentNameOverride(XeroxDeviceConnection.XeroxJob job) {
        PrintJobType jobType = job.getJobType();

        if (jobType == PrintJobType.COPY) {

            return _extDeviceAPI.getCopyDocumentName();
        } else if (jobType == PrintJobType.SCAN) {

            return _extDeviceAPI.getScanDocumentName(job.getScanDestination());
        } else if (jobType == PrintJobType.FAX) {

            return _extDeviceAPI.getFaxDocumentName(job.getFaxNumber());
        }
        // Print and any other job types get an empty name.
        return "";
    }

    private List<JobDetails> convertXeroxJobToJobDetails(XeroxDeviceConnection.XeroxJob job) {

        PrintJobType jobType = job.getJobType();

        // The size is matched from the reported width and height in millimetres and used for every
        // entry.
        PaperSizeEnum paperSizeEnum = PaperSizeEnum.findMatchingSize(job.getPaperWidthMM(), job.getPaperHeightMM());

        List<JobDetails> jobDetails = new ArrayList<>();

        // Pages split into a colour and a grayscale entry: 10 total with 3 colour gives a colour
        // entry of 3 (second argument false) and a grayscale entry of 7 (second argument true).
        // Each entry is added only when its count is above zero.
        if (jobType == PrintJobType.PRINT || jobType == PrintJobType.COPY) {

            if (job.getTotalColorPages() > 0) {

                CopyJobDetails colourJob = new CopyJobDetails(paperSizeEnum.getName(), false, job.isDuplex(), job.getTotalColorPages());
                jobDetails.add(colourJob);
            }

            if (job.getTotalPages() > job.getTotalColorPages()) {

                CopyJobDetails grayscaleJob =
                        new CopyJobDetails(paperSizeEnum.getName(), true, job.isDuplex(), job.getTotalPages()
                                - job.getTotalColorPages());
                jobDetails.add(grayscaleJob);
            }
        }

        // Scan and fax jobs give one entry each with the total page count; other job types yield
        // an empty list.
        if (jobType == PrintJobType.SCAN) {

            jobDetails.add(new ScanJobDetails(job.getScanDestination(), job.getTotalPages(), job.getTotalColorPages(),
                    paperSizeEnum.getName()));
        }

        if (jobType == PrintJobType.FAX) {

            jobDetails.add(new FaxJobDetails(job.getFaxNumber(), job.getTotalPages(), paperSizeEnum.getName()));
        }

        return jobDetails;
    }
}
