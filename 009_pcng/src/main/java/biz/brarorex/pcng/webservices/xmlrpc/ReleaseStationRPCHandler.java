package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.common.release.JobReleaseStatus;
import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.common.release.ReleaseStationJob;
import biz.brarorex.pcng.common.release.ReleaseStationRegisterUserResponse;
import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReleaseStationRPCHandler {
	private static final Log logger = LogFactory
			.getLog(ReleaseStationRPCHandler.class);

    private ApplicationLogManager _applicationLogManager;

    private ConfigManager _configManager;

	private UserManager _userManager;
    private AccountManager _accountManager;

    private AuthenticationManager _authenticationManager;

    private ReleaseStationManager _releaseStationManager;

    private PrinterManager _printerManager;

	private CreditUtilities _creditUtilities;

	private InternalUserManager _internalUserManager;

	public Hashtable<String, Object> getConfig(String releaseStationId) {
		Hashtable<String, Object> data = new Hashtable<String, Object>(1);
		ServerConfig conf = ServerConfig.getInstance();

		data.put("sslPort", Integer.valueOf(conf.getServerSslPort()));

		return data;
	}

    /**
     * Authenticates a "gui" release station. Use authenticateReleaseStation instead.
     */
    @Deprecated
    public Hashtable<String, Object> authenticate(String releaseStationId, String authDetails, int protocolVersion) {
        return authenticateReleaseStation(releaseStationId, authDetails, "gui", protocolVersion);
    }

	public Hashtable<String, Object> authenticateReleaseStation(String releaseStationId, String authDetails, String releaseStationType, int protocolVersion) {
        ReleaseStationAuthResponse response;

        if (protocolVersion != 2) {
			logger.error("Release station: " + releaseStationId + " is using an unsupported protocol, and "
							+ " must be upgraded to a version compatible with the server.");

            response = new ReleaseStationAuthResponse();
            response.setAuthToken(null);
            response.setErrorMessage(Messages.getString(getClass(), "ReleaseStationRPCHandler.unsupported-protocol", new String[0]));
        } else {
            response = getReleaseStationManager().authenticateReleaseStation(releaseStationId, releaseStationType, authDetails);
        }

        return response.saveToHashtable();
    }

	public Vector<Hashtable<String, Object>> getHeldJobs2(
            String authToken, String releaseStationId, boolean isReleaseStationManager,
            String forNetworkUser, Vector<String> forPrinters, boolean includeDeniedJobs, String locale) {
        checkReleaseStationSession(authToken, releaseStationId);

        if (logger.isDebugEnabled()) {
			logger.debug("Get held jobs for user: " + forNetworkUser + ", IsManager: " + isReleaseStationManager);
		}

		String[] forPrinterArray = null;

		if ((forPrinters != null) && (forPrinters.size() > 0)) {
			forPrinterArray = forPrinters.toArray(new String[forPrinters.size()]);
		}

		String forUser;

		if (StringUtils.isEmpty(forNetworkUser)) {
            forUser = null;
		} else {
            forUser = getUserManager().normaliseNetworkUsername(forNetworkUser);
        }

		List<HeldPrintEvent> events = getReleaseStationManager().getHeldPrintEvents(isReleaseStationManager, forUser, null, null, forPrinterArray, includeDeniedJobs, null, false);
		Vector<Hashtable<String, Object>> data = new Vector<Hashtable<String, Object>>(events.size());

		for (HeldPrintEvent event : events) {
			PrintEvent pe = event.getPrintEvent();
            ReleaseStationJob job = new ReleaseStationJob();
			job.setEventID(pe.getEventID());
			job.setPrintTime(pe.getEventTime());
			job.setUserName(pe.getAssociatedUser());
            job.setPrintServer(pe.getServerName());
			job.setPrinterName(pe.getPrinterName());
			job.setDocumentName(pe.getDocumentName());
			job.setClientMachine(pe.getClientMachineOrIp());
			job.setTotalPages(pe.getTotalPages());
			job.setCost(pe.getCost());
			job.setFormattedCost(getCreditUtilities().formatCost(pe.getCost(), null));
			job.setCanRelease(event.isCanRelease());
			job.setCanCancel(event.isCanCancel());

			job.setAction(event.getAction().getName().toUpperCase());

			job.setRedirectingToDisplayName(event.getRedirectingToDisplayName());

			job.setChargeToUser(event.getPrintEvent().getChargedTo() == PersonalOrSharedEnum.PERSONAL);

			if (event.getDeniedReason() != null) {
				if (StringUtils.isNotBlank(locale)) {
					Locale jobLocale;
					try {
						jobLocale = LocaleUtils.toLocale(locale);
					} catch (IllegalArgumentException e) {
						jobLocale = Locale.getDefault();
					}
					job.setDeniedReason(event.getDeniedReason().getLocalizedName(jobLocale));
				} else {
					job.setDeniedReason(event.getDeniedReason().getLocalizedName(Locale.getDefault()));
				}
			} else {
				job.setDeniedReason(null);
			}

            TimeZone.getDefault();
			data.add(job.saveToHashtable());
		}

		return data;
	}

    /**
     * Returns the held jobs without denied jobs and with the default locale.
     *
     * @param authToken
     * @param releaseStationId
     * @param isReleaseStationManager If it's true then return all the held jobs, else only return the jobs belonging to the current user
     * @param forNetworkUser Only useful if isReleaseStationManager is true
     * @param forPrinters Only useful if isReleaseStationManager is true
     * @return
     * @deprecated
     * @see #getHeldJobs2(java.lang.String, java.lang.String, boolean, java.lang.String, java.util.Vector, boolean, java.lang.String)
     */
	@Deprecated
    public Vector<Hashtable<String, Object>> getHeldJobs(
            String authToken, String releaseStationId, boolean isReleaseStationManager,
            String forNetworkUser, Vector<String> forPrinters) {

        return getHeldJobs2(authToken, releaseStationId, isReleaseStationManager,
                             forNetworkUser, forPrinters, false, "");
	}

    /**
     * Release a specific held print job.
     * @param authToken
     * @param releaseStationId
     * @param jobEventId
     * @param chargeToNetworkUser The printing user (aka job user) if charges are user configured (eg DirectPrint only printers)
     * @return Any job release status
     * @deprecated this method allows unknown users (via DirectPrinting etc) to be charged to the wrong account.
     */
    @Deprecated
	public Hashtable<String, Object> releaseJob(String authToken, String releaseStationId, String jobEventId, String chargeToNetworkUser) {
        return releaseJob(authToken, releaseStationId, jobEventId, chargeToNetworkUser, null);
    }

    /**
     * Release a specific held print job.
     * @param authToken
     * @param releaseStationId
     * @param jobEventId
     * @param chargeToNetworkUser The printing user (aka job user) if charges are user configured (eg DirectPrint only printers)
     * @param requestedTargetQueues if not null, the user has requested the ability to choose from a set of printer queues to print to.
     * @return Any job release status
     */
    public Hashtable<String, Object> releaseJob(String authToken, String releaseStationId, String jobEventId, String chargeToNetworkUser,
                                                Vector<String> requestedTargetQueues) {
        checkReleaseStationSession(authToken, releaseStationId);

		JobReleaseStatus status = new JobReleaseStatus();

        String chargeToUsername = getUserManager().normaliseNetworkUsername(chargeToNetworkUser);

		if (!getReleaseStationManager().hasEnoughCreditToRelease(jobEventId, chargeToUsername)) {
			logger.debug("Not enough credit to release job: " + jobEventId);
			status.setStatus(JobReleaseStatus.StatusCode.NotEnoughCredit);
		} else {
			ReleaseResponse response = getReleaseStationManager().releaseHeldPrintEvent(jobEventId, StringUtils.trimToNull(chargeToUsername), requestedTargetQueues);

            // set errors
			if (response.getErrorType() == ReleaseResponse.ErrorType.NoPotentialRedirectQueues) {
				status.setStatus(JobReleaseStatus.StatusCode.NoPotentialRedirectQueues);
			}
        }

        return status.saveToHashtable();
    }

    /**
     * Batch job release status.
     * @param authToken
     * @param releaseStationId
     * @param jobEventIds List of jobs to release after the charge user lookups have been completed
     * @param chargeToNetworkUser The user if a single user is to be charged for all jobs, null for individual job owners.
     * @return Any job release status
     * @deprecated this method allows unknown users (via DirectPrinting etc) to be charged to the wrong account.
     */
    @Deprecated
	public Hashtable<String, Object> releaseJobs(
            String authToken, String releaseStationId,
            Vector<String> jobEventIds, String chargeToNetworkUser) {

        return releaseJobs(authToken, releaseStationId, jobEventIds, chargeToNetworkUser, null);
    }

    /**
     * Batch job release status.
     * @param authToken
     * @param releaseStationId
     * @param jobEventIds List of jobs to release after the charge user lookups have been completed
     * @param chargeToNetworkUser The user if a single user is to be charged for all jobs, null for individual job owners.
     * @param requestedTargetQueues if not null, the user has requested the ability to choose from a set of printer queues to print to.
     * @return Any job release status
     */
	public Hashtable<String, Object> releaseJobs(
            String authToken, String releaseStationId,
            Vector<String> jobEventIds, String chargeToNetworkUser, Vector<String> requestedTargetQueues) {

        checkReleaseStationSession(authToken, releaseStationId);

        JobReleaseStatus status = new JobReleaseStatus();
        String userName = null;
        if (StringUtils.isNotBlank(chargeToNetworkUser)) {
            userName = getUserManager().normaliseNetworkUsername(chargeToNetworkUser);
        }
        ReleaseResponse rr = getReleaseStationManager().releaseHeldPrintEvents(jobEventIds, userName, requestedTargetQueues, true);

        status.setStatus(JobReleaseStatus.StatusCode.Success);
        if (rr.getErrorType() != null) {
            switch (rr.getErrorType()) {
            case NoPotentialRedirectQueues:
                status.setStatus(JobReleaseStatus.StatusCode.NoPotentialRedirectQueues);
                break;
            case NotEnoughCredit:
                status.setStatus(JobReleaseStatus.StatusCode.NotEnoughCredit);
                break;
            default:
                break;
            }
        }

        return status.saveToHashtable();
    }

	public Boolean cancelJob(String authToken, String releaseStationId, String jobEventId) {
		checkReleaseStationSession(authToken, releaseStationId);

        getReleaseStationManager().cancelHeldPrintEvent(jobEventId);

		return Boolean.TRUE;
	}

	public Boolean cancelJobs(String authToken, String releaseStationId,
			Vector<String> jobEventIds) {
		checkReleaseStationSession(authToken, releaseStationId);

		for (String jobEventId : jobEventIds) {
			try {
				getReleaseStationManager().cancelHeldPrintEvent(jobEventId);
			} catch (Exception e) {
				logger.error("Unable to cancel job in batch. Job Id: "
						+ jobEventId);
			}
		}
		return Boolean.TRUE;
	}

	public Hashtable<String, Object> authenticateUser(String authToken, String releaseStationId, String networkUsername, String password) {
		checkReleaseStationSession(authToken, releaseStationId);

        // auth user
        UserAuthenticationResponse response = getAuthenticationManager().authenticateUser(networkUsername, password);
        ReleaseStationUser rsUser;

        if (response.isValid()) {
            String realUsername = response.getRealUserName();
            // always allow auth for the built-in admin user, check user existence otherwise
            if (!getAuthenticationManager().isBuiltInAdminUser(realUsername)) {
                UserManagerImpl.UserCreationEnum ucr = ServiceUtils.createUserIfRequired(getUserManager(), realUsername);

                // if the user doesn't exist
                if (!ucr.isUserExists()) {
                    rsUser = new ReleaseStationUser(networkUsername);
                    rsUser.setAuthenticated(false);
                    return rsUser.saveToHashtable();
                }
            }

            rsUser = new ReleaseStationUser(realUsername);
            rsUser.setAuthenticated(true);

            populateReleaseStationUserDetails(realUsername, rsUser);
        } else {
            rsUser = new ReleaseStationUser(networkUsername);
            rsUser.setAuthenticated(false);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Release station auth user result: " + rsUser);
        }

        return rsUser.saveToHashtable();
    }

    private void populateReleaseStationUserDetails(String networkUsername, ReleaseStationUser rsUser) {
        // set extra details about the user
        AccessRightList rights = getAuthenticationManager().getUserRights(networkUsername);
        rsUser.setCanCloseReleaseStation(rights.hasAccessRight(AccessRight.ReleaseStationCloseFullScreen));
        rsUser.setReleaseStationManager(rights.hasAccessRight(AccessRight.ReleaseStationManager));

        // set account status
        if (rights.hasAccessRight(AccessRight.RegisteredUser)) {
            populateUserAccountDetails(rsUser.getAccountDetails(), networkUsername);

            rsUser.setRegisteredUser(true);
        } else {
            rsUser.getAccountDetails().setFormattedBalance("");
            rsUser.getAccountDetails().setRestricted(true);
        }
    }

	public Boolean associateCardNoWithUserWithPassword(String authToken,
			String releaseStationId, String userName, String password,
			String cardNo) {

		checkReleaseStationSession(authToken, releaseStationId);

		// auth user
		UserAuthenticationResponse internalResponse =
			getAuthenticationManager().authenticateUser(userName, password);

		if (internalResponse.isValid()) {
			String normalisedName = internalResponse.getRealUserName();
			// if the user on the auth system doesn't exist in papercut yet...
			// create them
			UserManagerImpl.UserCreationEnum cs =
				ServiceUtils.createUserIfRequired(getUserManager(), normalisedName);

			//if the card is already associated, then silently IGNORE!
			boolean isUnique =  getUserManager().isCardNumberUnique(normalisedName, cardNo);

			if(!isUnique){
				return false;
			}

			if (cs.isUserExists()) {
				User user = getUserManager().getUser(normalisedName);

				boolean saveToSecondaryField =
					getConfigManager().getBoolean(
							"ext-device.card-self-association.use-secondary-card-number",
							false);

				if (!saveToSecondaryField) {
					user.setCardNumber(cardNo);
				} else {
					getUserManager().getUser(normalisedName).setCardNumber2(cardNo);
				}

				return true;
			}

		}

		return false;
	}

	/**
	 * @deprecated Replaced by the variant that also handles PINs and card self registration/association.
	 */
	@Deprecated
	public Hashtable<String, Object> authenticateUserWithCardNo(String authToken, String releaseStationId, String cardNumber) {
		checkReleaseStationSession(authToken, releaseStationId);

		if (logger.isDebugEnabled()) {
			logger.debug("Release station authenticate by card: " + cardNumber);
		}

		User user = getUserManager().getUserByCardNumber(cardNumber);

		ReleaseStationUser rsUser;

		if (user == null) {
			rsUser = new ReleaseStationUser("CARD: " + cardNumber);

			rsUser.setAuthenticated(false);
		} else {
			rsUser = new ReleaseStationUser(user.getUserName());

			rsUser.setAuthenticated(true);

			populateReleaseStationUserDetails(user.getUserName(), rsUser);
		}

        if (logger.isDebugEnabled()) {
            logger.debug("Release station authenticate by card result: " + rsUser);
        }

		return rsUser.saveToHashtable();
	}

    /**
	 * <p>Authenticates a user by card number, optionally with a PIN. The returned status is:</p>
	 * <ul><li>Registered card allocated to a user that has disabled printing<br>
	 * 		USER_DISABLED.</li>
	 * 	<li>Registered card, PIN required but not entered, user has no PIN<br>
	 * 		NEW_PIN_REQUIRED; the release station asks the user to set a new PIN and retries.</li>
	 * 	<li>Registered card, PIN required but not entered, user has a PIN<br>
	 * 		PIN_REQUIRED; the release station asks for the PIN and retries with it.</li>
	 * 	<li>Unregistered card with self registration enabled<br>
	 * 		UNKNOWN_CARD_REQUEST_REGISTRATION.</li>
	 * 	<li>Unregistered card with self association enabled<br>
	 * 		UNKNOWN_CARD_REQUEST_ASSOCIATION.</li>
	 * 	<li>Unregistered card otherwise<br>
	 * 		PIN_REQUIRED if a PIN is required but none was entered, else FAILED.</li>
	 * </ul>
	 *
	 *
	 * @param  authToken
	 * @param  releaseStationId
	 * @param  cardNumber
	 * @param  enteredPIN
	 * @param  stationRequiresPIN
	 * @param  stationSelfRegistrationEnabled
	 * @param  stationSelfAssociationEnabled
	 * @return  the status, status message, user details and auto released jobs
	 */
	public Hashtable<String, Object> authenticateUserWithCardNo(
			String authToken,
			String releaseStationId,
			String cardNumber,
			String enteredPIN,
			boolean stationRequiresPIN,
			boolean stationSelfRegistrationEnabled,
			boolean stationSelfAssociationEnabled) {

		checkReleaseStationSession(authToken, releaseStationId);
		enteredPIN = StringUtils.trimToNull(enteredPIN);

		if (logger.isDebugEnabled()) {
			logger.debug("Release station authenticate by card: \"" + cardNumber + "\", PIN entered? " +
					StringUtils.isNotBlank(enteredPIN) + ", params: [" +
					stationRequiresPIN + "," + stationSelfRegistrationEnabled + "," + stationSelfAssociationEnabled + "]");
		}

		ReleaseStationUser rsUser;
		ExtDeviceIntegrationAPI.CardIDAuthResponse r;

		final boolean pinRequired = stationRequiresPIN;


		// Look up the card in the user repository
		final User user = getUserManager().getUserByCardNumber(cardNumber);


		//USER NOT FOUND
		if (user == null) {
			rsUser = new ReleaseStationUser("CARD: " + cardNumber);
			rsUser.setAuthenticated(false);

			if (stationSelfRegistrationEnabled) {
				// please register/create an account
				r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
						ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_REGISTRATION,
						"",
						-1);
			} else if (stationSelfAssociationEnabled) {
				// please associate to an existing network account
				r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
						ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION,
						"",
						-1);

			} else if(pinRequired && StringUtils.isBlank(enteredPIN)) {
				//a PIN is needed but none has been submited, ask for it
				r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
						ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED,
						"",
						-1);
			} else {
				r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
						ExtDeviceIntegrationAPI.GeneralAuthStatus.FAILED,
						"",
						-1);
			}


		//USER FOUND - SHOULD HAVE ACCESS
		} else {
			rsUser = new ReleaseStationUser(user.getUserName());

			if ( user.isDisabledPrinting() ) {
				r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
						ExtDeviceIntegrationAPI.GeneralAuthStatus.USER_DISABLED,
						user.getUserName(),
						-1);

			} else if (pinRequired) {
				final String userPIN = user.getAttributes().getString("card-pin", null);
				if (StringUtils.isBlank(enteredPIN)) {
					// PIN expected but not given - check if a PIN is already set or not
					if (StringUtils.isBlank(userPIN)) {
						// user needs to set a new PIN
						r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
								ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED,
								"",
								-1);
					} else {
						// user should already know his PIN, please enter it
						r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
								ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED,
								"",
								-1);
					}
				} else {
					if (!enteredPIN.equals(userPIN)) {
						r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
								ExtDeviceIntegrationAPI.GeneralAuthStatus.FAILED,
								"",
								-1);
					} else {
						r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
								ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS,
								user.getUserName(),
								-1);
					}
				}
			} else {
				r = new ExtDeviceIntegrationAPI.CardIDAuthResponse(
						ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS,
						user.getUserName(),
						-1);
			}


			if (r.getStatus() == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS ){
				rsUser.setAuthenticated(true);
				populateReleaseStationUserDetails(user.getUserName(), rsUser);

			} else {
				// disabled user, PIN needed or wrong PIN
				rsUser.setAuthenticated(false);
			}
		}


		if (r.getStatus() == ExtDeviceIntegrationAPI.GeneralAuthStatus.FAILED ) {
			//log failed card authentication
			doAppLog(ApplicationLogLevelEnum.WARNING, "invalid-card-auth", cardNumber);
		}

		Hashtable<String, Object> result = new Hashtable<String, Object>();
		result.put("status", r.getStatus().name());
		result.put("statusMessage", r.getStatus().getDescription());
		result.put("user", rsUser.saveToHashtable());
		result.put("autoReleasedJobs", r.getAutoReleasedJobs());

		if (logger.isDebugEnabled()) {
			logger.debug("Release station authenticate by card result: " + rsUser + ", " + result);
		}

		return result;
	}

	public Hashtable<String, Object> resetUserCardPin(
			String authToken,
			String releaseStationId,
			String cardNumber,
			String newPin) {
		checkReleaseStationSession(authToken, releaseStationId);

		if (logger.isDebugEnabled()) {
			logger.debug("Release station changing PIN for card: " + cardNumber);
		}

		final User user = getUserManager().getUserByCardNumber(cardNumber);

		ExtDeviceIntegrationAPI.SetPINResponse setPINResponse;
		if (user == null) {
			setPINResponse = new ExtDeviceIntegrationAPI.SetPINResponse(false, "INVALID_CREDENTIALS", "Card number not found");
		} else {
			final CardPinValidity validity = ExtDeviceUtils.checkPinValidity(newPin);
			if (validity.isValid()) {
				user.getAttributes().setString("card-pin", newPin);
				getUserManager().saveUser(user);
				setPINResponse = new ExtDeviceIntegrationAPI.SetPINResponse(true, "", "");
			} else {
				setPINResponse = new ExtDeviceIntegrationAPI.SetPINResponse(false, "INVALID_PIN", validity.getLocalizedName(Locale.getDefault()));
			}
		}

		Hashtable<String, Object> result = new Hashtable<String, Object>();
		if (setPINResponse.isSuccess()) {
			result.put("status", "SUCCESS");
			result.put("statusMessage", "");
		} else {
			result.put("status", setPINResponse.getErrorCode());
			result.put("statusMessage", setPINResponse.getErrorMessage());
		}
		return result;
	}

	public Hashtable<String, Object> registerInternalUserWithCardNo(String authToken,
			String releaseStationId, String cardNumber, String pin) {

		checkReleaseStationSession(authToken, releaseStationId);

		cardNumber = StringUtils.trimToEmpty(cardNumber);
		if (cardNumber.length() == 0) {

			return new ReleaseStationRegisterUserResponse("INVALID_CARD_NO", null).saveToHashtable();
		}

		pin = StringUtils.trimToEmpty(pin);
		if (pin.length() > 0) {
			final CardPinValidity v = ExtDeviceUtils.checkPinValidity(pin);
			if (!v.isValid()) {

				return new ReleaseStationRegisterUserResponse("INVALID_PIN", null).saveToHashtable();
			}
		}

		final String userName = getInternalUserManager().generateNewInternalUserName();
		final InternalUserManager.CreateInternalUserResponse r =
			getInternalUserManager().createInternalUser(userName, pin, cardNumber, pin, "", "");

		if (r.getStatus() == InternalUserManager.CreateInternalUserResponse.CreateStatus.SUCCESS) {
			getApplicationLogManager().logInfo(getClass(),
					"ReleaseStationRPCHandler.card-self-registration.success",
					new String[] { r.getCardIdNumber(), releaseStationId });
		}

		return new ReleaseStationRegisterUserResponse(r.getStatus().name(),
				r.getUsername()).saveToHashtable();
	}

	public Hashtable<String, Object> getUserAccountDetails(String authToken, String releaseStationId, String networkUsername) {
		checkReleaseStationSession(authToken, releaseStationId);
		if (logger.isDebugEnabled()) {
			logger.debug("Get user account details: " + networkUsername);
		}

        ReleaseStationUser.AccountDetails acct = new ReleaseStationUser.AccountDetails();

        populateUserAccountDetails(acct, networkUsername);

		return acct.saveToHashtable();
	}

    private void populateUserAccountDetails(ReleaseStationUser.AccountDetails rsAcct, String networkUsername) {
        String userName = getUserManager().normaliseNetworkUsername(networkUsername);
        User user = getUserManager().getUser(userName);

        if (user != null) {
            getAccountManager().syncExternalUserAccountBalance(user, null);

            double balance = getAccountManager().getTotalUserBalance(user);

            balance += getUserManager().lookUpTotalExternalUserBalance(user);

            rsAcct.setBalance(balance);
            rsAcct.setFormattedBalance(getCreditUtilities().formatBalance(balance, null));
            rsAcct.setRestricted(user.getBuiltInUserAccount().isRestricted());
        }
    }

    public boolean userExists(String authToken, String releaseStationId, String networkUsername) {
        checkReleaseStationSession(authToken, releaseStationId);

        // remove domain, if microsoft etc
        String userName = getUserManager().normaliseNetworkUsername(networkUsername);

        User user = getUserManager().getUser(userName);

        return user != null;
    }

	public Vector<String> getPrinters(String authToken, String releaseStationId) {
		checkReleaseStationSession(authToken, releaseStationId);

		PrinterFilter f = new PrinterFilter();
		f.setExcludeExtDevices(true); //Ignore pseudo printers
        List<Printer> printers = getPrinterManager().findPrinters(f, null, false, 0, 0);

		Vector<String> result = new Vector<String>(printers.size());

		for (Printer printer : printers) {
			if (!printer.isTemplatePrinter()) {
				result.add(printer.getDisplayName());
			}
		}

        return result;
	}

	private void checkReleaseStationSession(String authToken, String releaseStationId) {
		getReleaseStationManager().checkReleaseStationSession(authToken, releaseStationId);
	}

    private void doAppLog(ApplicationLogLevelEnum level, String key, String... args) {
        String serverName = (String)ThreadDetails.getValue("RPC_REMOTE_ADDRESS");
        String messageKey = "ReleaseStationRPCHandler." + key;

        String message = Messages.getString(getClass(), messageKey, args);
        getApplicationLogManager().logRaw(serverName, level, message);
    }

    public ApplicationLogManager getApplicationLogManager() {
        return _applicationLogManager;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }

    public ConfigManager getConfigManager() {
        return _configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public ReleaseStationManager getReleaseStationManager() {
		return _releaseStationManager;
	}

	public void setReleaseStationManager(
			ReleaseStationManager releaseStationManager) {
		_releaseStationManager = releaseStationManager;
	}

    public UserManager getUserManager() {
        return _userManager;
    }

    public void setUserManager(UserManager userManager) {
        _userManager = userManager;
    }

    public AuthenticationManager getAuthenticationManager() {
		return _authenticationManager;
	}

	public void setAuthenticationManager(
			AuthenticationManager authenticationManager) {
		_authenticationManager = authenticationManager;
	}

	public CreditUtilities getCreditUtilities() {
		return _creditUtilities;
	}

	public void setCreditUtilities(CreditUtilities creditUtilities) {
		_creditUtilities = creditUtilities;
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

    public synchronized InternalUserManager getInternalUserManager() {
		return _internalUserManager;
	}

	public synchronized void setInternalUserManager(
			InternalUserManager internalUserManager) {
		_internalUserManager = internalUserManager;
	}
}
