/*
 * Serves release station clients over XML-RPC, turning each request into calls on the injected
 * service managers and flattening every result into Hashtable or Vector values for the wire. A
 * station first calls authenticateReleaseStation to obtain a token; every other request method,
 * except getConfig, passes that token and the station id to checkReleaseStationSession before
 * doing any work. The methods then list held print jobs, release or cancel them, authenticate
 * users by password or card, manage card PINs, self-register or self-associate cards, and report
 * balances and printers. Older overloads only forward to the newest signature, filling the newer
 * parameters with fixed defaults.
 */
package biz.brarorex.pcng.webservices.xmlrpc;

import biz.brarorex.pcng.common.release.JobReleaseStatus;
import biz.brarorex.pcng.common.release.ReleasePrinterStatus;
import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.common.release.ReleaseStationJob;
import biz.brarorex.pcng.common.release.ReleaseStationProtocol;
import biz.brarorex.pcng.common.release.ReleaseStationRegisterUserResponse;
import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.common.release.ReleaseStatusCode;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.service.statistics.ReleaseStationStatsCollector;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.SetPINResponse;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.CreateInternalUserResponse;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for communicating with the Release Station Client.
 *
 */
public class ReleaseStationRPCHandler {

    /**
     * Used for debug tracing and error lines; events meant for administrators go through doAppLog
     * to the application log instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReleaseStationRPCHandler.class);

    /**
     * Collaborators are all injected through the setters at the end of the class, and none is
     * checked for null, so every setter a method relies on must have run before that method is
     * called.
     */
    private ApplicationLogManager applicationLogManager;
    private ConfigManager configManager;
    private UserManager userManager;
    private CreditSourceManager creditSourceManager;
    private AuthenticationManager authenticationManager;
    private ReleaseStationManager releaseStationManager;
    private PrinterManager printerManager;
    private CreditUtilities creditUtilities;
    private InternalUserManager internalUserManager;
    private UserCoordinator userCoordinator;
    private ReleaseStationStatsCollector releaseStationStatsCollector;


    /**
     * Left empty so the handler can be built first and wired through the setters afterwards.
     */
    public ReleaseStationRPCHandler() {
    }

    /**
     * Needs no session check and ignores the station id; it reports only the server's SSL port
     * from the process-wide ServerConfig singleton, under the key "sslPort".
     */
    public Hashtable<String, Object> getConfig(String releaseStationId) {
        Hashtable<String, Object> data = new Hashtable<String, Object>(1);
        ServerConfig conf = ServerConfig.getInstance();
        data.put("sslPort", conf.getServerSslPort() );
        return data;
    }

    /**
     * Forwards with the station type fixed to "gui", so clients on this signature are always
     * treated as that type.
     */
    @Deprecated
    public Hashtable<String, Object> authenticate(final String releaseStationId, final String authDetails, final int protocolVersion) {
        return authenticateReleaseStation(releaseStationId, authDetails, "gui", protocolVersion);
    }

    /**
     * Authentication of a release station
     * @param releaseStationId the release station identifier
     * @param authDetails the details used to authenticate the release station with the server
     * @param protocolVersion
     * @return a {@link ReleaseStationAuthResponse} as a hashtable
     */
    public Hashtable<String, Object> authenticateReleaseStation(final String releaseStationId, final String authDetails, final String releaseStationType, final int protocolVersion) {
        // Assigned on exactly one branch: a locally built error response when the protocol check
        // fails, or the manager's own authentication response.
        final ReleaseStationAuthResponse response;
        // The version is checked before the manager is asked anything, so a station on an
        // unsupported protocol is turned away without its credentials ever being checked.
        if (!ArrayUtils.contains(ReleaseStationProtocol.SERVER_SUPPORTED_PROTOCOL_VERSIONS, protocolVersion)) {
            logger.error("Release station: {} is using an unsupported protocol, and  must be upgraded to a version compatible with the server. Supported protocol versions are: {}",
                    releaseStationId, Arrays.toString(ReleaseStationProtocol.SERVER_SUPPORTED_PROTOCOL_VERSIONS));

            // A null auth token signals failure; the error message lists the supported versions so
            // the station operator can see which client build is needed.
            response = new ReleaseStationAuthResponse();
            response.setAuthToken(null);
            response.setErrorMessage(Messages.getString(this.getClass(), "ReleaseStationRPCHandler.unsupported-protocol1", new String[] { Arrays.toString(ReleaseStationProtocol.SERVER_SUPPORTED_PROTOCOL_VERSIONS) }));
        }
        else {
            response = releaseStationManager.authenticateReleaseStation(releaseStationId, releaseStationType, authDetails);
        }
        // Both branches serialise the same way, so the client reads one shape whether or not the
        // version check passed.
        return response.saveToHashtable();
    }

    /**
     * Gets Held Jobs summary
     * @param authToken
     * @param releaseStationId
     * @param isReleaseStationManager
     * @param networkUser optional
     * @param forPrinters
     * @return a vector of hashtables of name/value fields, see {@link ReleaseStationJob} for field names.
     */
    public Vector<Hashtable<String, Object>> getHeldJobs2(final String authToken, final String releaseStationId,
                                                          final boolean isReleaseStationManager, final String networkUser, @Nullable final Vector<String> forPrinters, final boolean includeDeniedJobs, final String locale) {
        // Validated before any lookup so that an invalid token never reveals job data.
        checkReleaseStationSession(authToken, releaseStationId);

        logger.debug("Get held jobs for user: {}, IsManager: {}", networkUser,
                Boolean.valueOf(isReleaseStationManager));

        // Null and an empty vector are treated alike: the array stays null, which the manager
        // receives as no printer restriction.
        String[] forPrinterArray = null;
        if ((forPrinters != null) && (!forPrinters.isEmpty())) {
            forPrinterArray = forPrinters.toArray(new String[0]);
        }

        // A blank or null user name turns into null here, and that null decides which listing
        // branch getHeldPrintEvents takes.
        List<HeldPrintEvent> events = getHeldPrintEvents(isReleaseStationManager, includeDeniedJobs, forPrinterArray, normalizeNetworkUsername(networkUser));

        // Sized to the event count since each event becomes exactly one hashtable, in the order
        // the manager returned them.
        Vector<Hashtable<String, Object>> data = new Vector<>(events.size());
        for (HeldPrintEvent event : events) {
            ReleaseStationJob job = getReleaseStationJob(locale, event);
            data.add(job.saveToHashtable());
        }
        return data;
    }

    /**
     * Keeps blank input from reaching normaliseNetworkUsername and turns it into the null that
     * means no user filter.
     */
    @Nullable
    private String normalizeNetworkUsername(final String networkUser) {
        if (StringUtils.isEmpty(networkUser)) {
            return null;
        }
        return userManager.normaliseNetworkUsername(networkUser);
    }

    /**
     * Selects between the manager-wide listing and the ordinary listing; includeDeniedJobs only
     * reaches the ordinary call, so a manager listing for a named user ignores it.
     */
    private List<HeldPrintEvent> getHeldPrintEvents(final boolean isReleaseStationManager, final boolean includeDeniedJobs, @Nullable final String[] forPrinters, @Nullable final String user) {
        // Both conditions are needed: a manager flag with no user falls to the ordinary listing,
        // with a null user passed through.
        if (isReleaseStationManager && user != null) {
            return releaseStationManager.getHeldPrintEventsForReleaseManager(user, null, null, null, forPrinters, null, false, false);
        } else {
            return releaseStationManager.getHeldPrintEvents(false,user, null, null, forPrinters, includeDeniedJobs, null, false, false);
        }
    }

    /**
     * Copies one held event into the wire DTO field by field; the locale string is used only to
     * translate the denied reason.
     */
    private ReleaseStationJob getReleaseStationJob(String locale, HeldPrintEvent event) {
        ReleaseStationJob job = new ReleaseStationJob(
                event.isGrayScale(), event.isDuplex(), event.getCopies());

        job.setEventID(event.getEventID());
        job.setPrintTime(event.getEventTime());
        job.setUserName(event.getAssociatedUser());
        job.setPrintServer(event.getServerName());
        job.setPrinterName(event.getPrinterName());
        job.setDocumentName(event.getDocumentName());
        job.setClientMachine(event.getJobSourceName());
        job.setTotalPages(event.getTotalPages());
        job.setCost(event.getCost());
        job.setFormattedCost(creditUtilities.formatCost(event.getCost(), null));
        job.setCanRelease(event.isCanRelease());
        job.setCanCancel(event.isCanCancel());
        // The action name is upper-cased here, so the client sees it in upper case whatever case
        // the enum's getName returns.
        job.setAction(event.getAction().getName().toUpperCase());
        job.setRedirectingToDisplayName(event.getRedirectingToDisplayName());
        // The flag is true only for PERSONAL; any other charge target, including null, reports
        // false.
        job.setChargeToUser(event.getChargedTo() == PersonalOrSharedEnum.PERSONAL);
        // Events with no denied reason get an explicit null so the field is always set on the DTO
        // before serialisation.
        if (event.getDeniedReason() != null) {
            if (StringUtils.isNotBlank(locale)) {
                // be careful, locale can be invalid
                Locale jobLocale;
                // LocaleUtils.toLocale expects the underscore form; "en_AU" parses, while "en-AU"
                // throws IllegalArgumentException and falls back to the server's default locale
                // instead of failing the whole listing.
                try {
                    jobLocale = LocaleUtils.toLocale(locale);
                } catch (IllegalArgumentException e) {
                    jobLocale = Locale.getDefault();
                }
                job.setDeniedReason(event.getDeniedReason().
                        getLocalizedName(jobLocale));
            } else {
                job.setDeniedReason(event.getDeniedReason().
                        getLocalizedName(Locale.getDefault()));
            }
        } else {
            job.setDeniedReason(null);
        }
        return job;
    }

    /**
     * @deprecated
     *
     * Please use {@link #getHeldJobs2(String, String, boolean, String, Vector, boolean, String)} instead.
     *
     */
    @Deprecated
    public Vector<Hashtable<String, Object>> getHeldJobs(String authToken, String releaseStationId, boolean isReleaseStationManager, String forNetworkUser, Vector<String> forPrinters) {
        // Forwards with denied jobs excluded and an empty locale, so any denied reason is rendered
        // in the server's default locale.
        return getHeldJobs2(authToken, releaseStationId, isReleaseStationManager, forNetworkUser, forPrinters, false, "");
    }

    /**
     * @deprecated
     *
     * See {@link #releaseJob(String, String, String, String, Vector)}
     */
    @Deprecated
    public Hashtable<String, Object> releaseJob(String authToken, String releaseStationId, String jobEventId, String chargeToNetworkUser) {
    	// Passes null target queues, so no redirect queues are requested.
    	return releaseJob(authToken, releaseStationId, jobEventId, chargeToNetworkUser, null);
    }

    /**
     * @deprecated
     *
     * See {@link #releaseJob(String, String, String, String, Vector, boolean)}
     */
    @Deprecated
    public Hashtable<String, Object> releaseJob(final String authToken,
                                                final String releaseStationId,
                                                final String jobEventId,
                                                final String chargeToNetworkUser,
                                                @Nullable final Vector<String> requestedTargetQueues) {
        // Passes false, so the release is not blocked when the target printer is in error.
        return releaseJob(authToken, releaseStationId, jobEventId, chargeToNetworkUser, requestedTargetQueues, false);
    }

    /**
     * Attempts to release a job
     * @param authToken
     * @param releaseStationId
     * @param jobEventId
     * @param chargeToNetworkUser if null charge to user associated with job
     * @param requestedTargetQueues to allow release to redirect
     * @param blockReleaseOnPrinterError whether to prevent a job release when a printer is offline or otherwise unable
     *                                   to accept jobs (eg. paused)
     * @return a hashtable describing the success or otherwise of the release.  See {@link JobReleaseStatus} for field names.
     */
    public Hashtable<String, Object> releaseJob(final String authToken,
                                                final String releaseStationId,
                                                final String jobEventId,
                                                final String chargeToNetworkUser,
                                                @Nullable final Vector<String> requestedTargetQueues,
                                                final boolean blockReleaseOnPrinterError) {

        // The session is checked before the credit lookup, so no balance information leaks to an
        // unauthenticated station.
        checkReleaseStationSession(authToken, releaseStationId);

        final JobReleaseStatus status;
        // Unlike releaseJobs, the name is normalised even when blank; it is trimmed to null
        // further down before the release call.
        final String chargeToUsername = userManager.normaliseNetworkUsername(chargeToNetworkUser);

        // Credit is checked up front and, if it is short, the release is never attempted; the
        // response then carries only the NotEnoughCredit status with no error info.
        if (!releaseStationManager.hasEnoughCreditToRelease(jobEventId, chargeToUsername)) {
            logger.debug("Not enough credit to release job: {}", jobEventId);
            status = new JobReleaseStatus();
            status.setStatus(ReleaseStatusCode.NotEnoughCredit);
        } else {
            // trimToNull turns a blank charge name into null, which per the method contract
            // charges the job's own user.
            ReleaseResponse response = releaseStationManager.releaseHeldPrintEvent(jobEventId,
                    StringUtils.trimToNull(chargeToUsername), requestedTargetQueues,
                    blockReleaseOnPrinterError);
            status = createJobReleaseStatus(response);
            // The stats counter grows by the number of jobs actually released, and only when the
            // mapped status is Success, so failed attempts are not counted.
            if (status.getStatus().equals(ReleaseStatusCode.Success)) {
                releaseStationStatsCollector.incrementRPCReleaseCounter(response.getJobsReleased());
            }
        }

        return status.saveToHashtable();
    }

    /**
     * Maps the manager's release outcome to the wire status: a null error type means success, and
     * only QueueInError carries extra detail about the affected printers.
     */
    private static JobReleaseStatus createJobReleaseStatus(final ReleaseResponse response) {
        final JobReleaseStatus status = new JobReleaseStatus();

        // The early return leaves the error info unset on success.
        if (response.getErrorType() == null) {
            status.setStatus(ReleaseStatusCode.Success);
            return status;
        }

        switch (response.getErrorType()) {
            case NoPotentialRedirectQueues: status.setStatus(ReleaseStatusCode.NoPotentialRedirectQueues); break;
            case NotEnoughCredit: status.setStatus(ReleaseStatusCode.NotEnoughCredit); break;
            case QueueInError: status.setStatus(ReleaseStatusCode.QueueInError); break;
            case FilterRestriction: status.setStatus(ReleaseStatusCode.FilterRestriction); break;
            default: status.setStatus(ReleaseStatusCode.Success); break;
        }

        // Only this error type gets error info, since it is the one case where the client needs to
        // know which printers are at fault and in what state.
        if (response.getErrorType() == ReleaseResponse.ErrorType.QueueInError) {
            final JobReleaseStatus.ReleaseStatusErrorInfo errorInfo =
                    createJobReleaseStatusInfo(response.getErrorInfo());
            status.setErrorInfo(errorInfo);
        }
        return status;
    }

    /**
     * Converts the printer status by enum constant name, so both enums must share constant names;
     * a name missing from ReleasePrinterStatus makes valueOf throw IllegalArgumentException.
     */
    private static JobReleaseStatus.ReleaseStatusErrorInfo createJobReleaseStatusInfo(final JobReleaseResponse.JobReleaseErrorInfo info) {
        return new JobReleaseStatus.ReleaseStatusErrorInfo(info.getPrinterIds(), ReleasePrinterStatus.valueOf(info.getPrinterStatus().name()));
    }

    /**
     * @deprecated
     *
     * See {@link #releaseJobs(String, String, Vector, String, Vector)}
     */
    @Deprecated
    public Hashtable<String, Object> releaseJobs(String authToken, String releaseStationId, Vector<String> jobEventIds, String chargeToNetworkUser) {
    	// Forwards with no redirect queues requested.
    	return releaseJobs(authToken, releaseStationId, jobEventIds, chargeToNetworkUser, null);
    }

    /**
     * Attempts to release jobs
     * @param authToken
     * @param releaseStationId
     * @param jobEventIds
     * @param chargeToNetworkUser if null charge to user associated with job
     * @param requestedTargetQueues to allow release to redirect
     * @return a hashtable describing the success or otherwise of the release.  See {@link JobReleaseStatus} for field names
     * @deprecated See {@link #releaseJobs(String, String, Vector, String, Vector, boolean)}
     */
    @Deprecated
    public Hashtable<String, Object> releaseJobs(String authToken, String releaseStationId, Vector<String> jobEventIds, String chargeToNetworkUser, @Nullable Vector<String> requestedTargetQueues) {
    	// Forwards with printer-error blocking turned off.
    	return releaseJobs(authToken, releaseStationId, jobEventIds, chargeToNetworkUser, requestedTargetQueues, false);
    }

    /**
     * Attempts to release jobs
     * @param authToken
     * @param releaseStationId
     * @param jobEventIds
     * @param chargeToNetworkUser if null charge to user associated with job
     * @param requestedTargetQueues to allow release to redirect
     * @param blockReleaseOnPrinterError whether to prevent a job release when a printer is offline or otherwise unable
     *                                   to accept jobs (eg. paused)
     * @return a hashtable describing the success or otherwise of the release.  See {@link JobReleaseStatus} for field names
     */
    public Hashtable<String, Object> releaseJobs(String authToken, String releaseStationId, Vector<String> jobEventIds,
            String chargeToNetworkUser, @Nullable Vector<String> requestedTargetQueues, boolean blockReleaseOnPrinterError)
    {

        // Checked before normalising names or touching any job.
        checkReleaseStationSession(authToken, releaseStationId);

        // Stays null when the charge name is blank, which charges each job to its own user.
        String userName = null;
        if (StringUtils.isNotBlank(chargeToNetworkUser)) {
            userName = userManager.normaliseNetworkUsername(chargeToNetworkUser);
        }
        // Unlike releaseJob, there is no separate credit pre-check; passing true asks the manager
        // itself to fail the batch when credit is short, and that outcome comes back through the
        // error type.
        ReleaseResponse rr =
            releaseStationManager.releaseHeldPrintEvents(
                jobEventIds,
                userName,
                requestedTargetQueues, true /*failIfNotEnoughCredit*/, blockReleaseOnPrinterError);
        JobReleaseStatus status = createJobReleaseStatus(rr);
        // Success adds the manager's released-job count to the stats, for example 3 when three of
        // the ids were released.
        if (status.getStatus().equals(ReleaseStatusCode.Success)) {
            releaseStationStatsCollector.incrementRPCReleaseCounter(rr.getJobsReleased());
        }
        return status.saveToHashtable();
    }

    /**
     * Attempts to cancel a job
     * @return TRUE if successful
     */
    public Boolean cancelJob(final String authToken, final String releaseStationId, final String jobEventId) {
        // Any failure inside the manager propagates to the caller as an exception, so TRUE is
        // returned only when the cancel call completed without throwing.
        checkReleaseStationSession(authToken, releaseStationId);
        releaseStationManager.cancelHeldPrintEvent(jobEventId);

        return Boolean.TRUE;
    }

    /**
     * Attempts to cancel a series of jobs. Jobs that fail to cancel are logged and skipped.
     * @return TRUE
     */
    public Boolean cancelJobs(final String authToken, final String releaseStationId, final Vector<String> jobEventIds) {
        // Validated once for the whole batch rather than once per job.
        checkReleaseStationSession(authToken, releaseStationId);

        for (String jobEventId : jobEventIds) {
            // Each job is cancelled in its own try so that one failure does not stop the rest; the
            // method still returns TRUE when some or all jobs failed, and the failures show only
            // in the server log.
            try {
                releaseStationManager.cancelHeldPrintEvent(jobEventId);
            } catch (Exception e) {
                logger.error("Unable to cancel job in batch. Job Id: {}", jobEventId);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Authenticates a user for use with a PaperCut Client
     * @return a {@link ReleaseStationUser} hashtable with fields name, authenticated and accountDetails.  An {@link ReleaseStationUser.AccountDetails} hashtable.
     */
    public Hashtable<String, Object> authenticateUser(
            final String authToken,
            final String releaseStationId,
            final String networkUsername,
            final String password) {
        // The station session must be valid before the user's password is checked.
        checkReleaseStationSession(authToken, releaseStationId);

        // The authentication manager may resolve the typed name to a different real user name,
        // which is used for every later step.
        UserAuthenticationResponse response = authenticationManager.authenticateUser(networkUsername, password);
        ReleaseStationUser rsUser;

        // On failure the response carries the name exactly as typed, so the client can show what
        // was entered.
        if (response.isValid()) {

            final String realUsername = response.getRealUserName();

            // Check if the admin account (the system account not a real user) was used to authenticate the station.
            if (!authenticationManager.isBuiltInAdminUser(realUsername)) {
                // Users who authenticate but are not yet in the user list may be created here; the
                // built-in admin skips this because it is a system account, not a user record.
                final UserManagerImpl.UserCreationEnum ucr = userCoordinator.createUserIfRequired(realUsername);

                // Only proceed if the user actually exists
                if (!ucr.isUserExists()) {
                    rsUser = new ReleaseStationUser(networkUsername);
                    rsUser.setAuthenticated(false);
                    return rsUser.saveToHashtable();
                }
            }

            // On success the real, resolved name is returned rather than the one typed, and the
            // rights and balance lookups use it too.
            rsUser = new ReleaseStationUser(realUsername);
            rsUser.setAuthenticated(true);

            populateReleaseStationUserDetails(realUsername, rsUser);
        }
        else {
            // Failed logins get no rights or account details, so those fields keep the DTO's
            // defaults.
            rsUser = new ReleaseStationUser(networkUsername);
            rsUser.setAuthenticated(false);
        }

        logger.debug("Release station auth user result: {}", rsUser);

        return rsUser.saveToHashtable();
    }

    /**
     * Set certain user details based on permissions they hold.
     */
    private void populateReleaseStationUserDetails(final String networkUsername,
            final ReleaseStationUser rsUser) {
        // The three flags are read from the same rights list; account details are looked up only
        // for registered users, so other accounts get no balance.
        final AccessRightList rights = authenticationManager.getUserRights(networkUsername);
        rsUser.setCanCloseReleaseStation(
                rights.hasAccessRight(AccessRight.ReleaseStationCloseFullScreen));

        rsUser.setReleaseStationManager(
                rights.hasAccessRight(AccessRight.ReleaseStationManager));

        // Without RegisteredUser, registeredUser and accountDetails stay at the DTO's defaults.
        if (rights.hasAccessRight(AccessRight.RegisteredUser)) {
            rsUser.setAccountDetails(getUserAccountDetails(networkUsername));
            rsUser.setRegisteredUser(true);
        }
    }

    /**
     * Associates the specified card number with a user account specified by the given username/password pair.
     */
    public Boolean associateCardNoWithUserWithPassword(
            final String authToken,
            final String releaseStationId,
            final String userName,
            final String password,
            final String cardNo
    ) {
        // The caller's password is checked below, so a card can only be attached to an account
        // whose credentials were just given at the station.
        checkReleaseStationSession(authToken, releaseStationId);

        // Any authentication failure skips straight to the final warning and false.
        final UserAuthenticationResponse internalResponse = authenticationManager.authenticateUser(userName, password);
        if (internalResponse.isValid()) {
            final String normalisedName = internalResponse.getRealUserName();

            final UserManagerImpl.UserCreationEnum cs;
            cs = userCoordinator.createUserIfRequired(normalisedName);

            // The uniqueness check runs before the length check, so a short card that already
            // belongs to someone else is logged as a uniqueness failure.
            final boolean isUnique = userManager.isCardNumberUnique(normalisedName, cardNo);
            if (!isUnique) {
                doAppLog(ApplicationLogLevelEnum.WARNING, "ReleaseStationRCPHandler.card-number-unique.failure",
                        cardNo, releaseStationId);
                return false;
            }

            // The minimum length comes from the "user.card-id-min-length" setting; with a minimum
            // of 6, card "12345" is rejected here even though it is unique.
            if (cardNo.length() < configManager.getInteger("user.card-id-min-length")) {
                // Fail the station self association if the card number is too short
                doAppLog(ApplicationLogLevelEnum.WARNING, "ReleaseStationRPCHandler.card-number-length.failure",
                        cardNo, releaseStationId);
                return false;
            }else if (cs.isUserExists()) {
                final User user = userManager.getUser(normalisedName);

                Preconditions.checkState(user != null);

                // The configuration flag picks whether the card goes into the primary or the
                // secondary card number field, defaulting to primary when unset.
                final boolean saveToSecondaryField = configManager.getBoolean(
                        "ext-device.card-self-association.use-secondary-card-number", false); // Save to primary by default.
                final boolean result = userCoordinator.setUserCardNumber(
                        user.getId(), cardNo, saveToSecondaryField);
                if (!result) {
                    doAppLog(ApplicationLogLevelEnum.WARNING, "ReleaseStationRPCHandler.card-self-association.failure",
                            cardNo, releaseStationId);
                } else {
                    doAppLog(ApplicationLogLevelEnum.INFORMATION, "ReleaseStationRPCHandler.card-self-association.success",
                            cardNo, releaseStationId);
                }

                return result;
            } else {
                doAppLog(ApplicationLogLevelEnum.WARNING, "ReleaseStationRPCHandler.card-user-exists.failure", normalisedName,
                        cardNo, releaseStationId);
                // Fall through to return false.
            }
        }

        // Reached when authentication failed or when the user could not be found or created; in
        // the second case the user-exists warning has already been logged as well.
        doAppLog(ApplicationLogLevelEnum.WARNING, "ReleaseStationRPCHandler.card-internal-response.failure",
                cardNo, releaseStationId);
        return false;
    }

    /**
     * Authenticates a user for use with a PaperCut Client
     * @return a {@link ReleaseStationUser} hashtable with fields name, authenticated and accountDetails.  An {@link ReleaseStationUser.AccountDetails} hashtable.
     * @deprecated
     */
    @Deprecated
    public Hashtable<String, Object> authenticateUserWithCardNo(
            final String authToken,
            final String releaseStationId,
            final String cardNumber) {
        // This older card path never asks for a PIN and never offers registration or association;
        // a known card authenticates straight away.
        checkReleaseStationSession(authToken, releaseStationId);
        logger.debug("Release station authenticate by card: {}", cardNumber);

        // A card matching no user gives a "CARD: " pseudo-name so the client still has something
        // to display.
        final User user = userManager.getUserByCardNumber(cardNumber);
        ReleaseStationUser rsUser;

        if (user == null) {
            // The unknown-card name embeds the raw card number, for example "CARD: 1234".
            rsUser = new ReleaseStationUser("CARD: " + cardNumber);
            rsUser.setAuthenticated(false);
        }
        else {
            rsUser = new ReleaseStationUser(user.getUserName());
            rsUser.setAuthenticated(true);

            populateReleaseStationUserDetails(user.getUserName(), rsUser);
        }

        logger.debug("Release station authenticate by card result: {}", rsUser);

        return rsUser.saveToHashtable();
    }

    /**
     * Authenticates a user for use with a PaperCut Client
     * @return a {@link ReleaseStationUser} hashtable with fields name, authenticated and accountDetails.  An {@link ReleaseStationUser.AccountDetails} hashtable.
     */
    public Hashtable<String, Object> authenticateUserWithCardNo(
            final String authToken,
            final String releaseStationId,
            final String cardNumber,
            final String enteredPIN,
            final boolean stationRequiresPIN,
            final boolean stationSelfRegistrationEnabled,
            final boolean stationSelfAssociationEnabled) {
        // Returns a wrapper hashtable with status, statusMessage, user, and autoReleasedJobs
        // rather than the bare user, so the client can tell why authentication stopped.
        checkReleaseStationSession(authToken, releaseStationId);

        // A whitespace-only PIN becomes null and is treated as no PIN entered.
        final String cPin = StringUtils.trimToNull(enteredPIN);

        logger.debug("Release station authenticate by card: \"{}\", PIN entered? {}, params: [{},{},{}]", cardNumber,
                StringUtils.isNotBlank(cPin), stationRequiresPIN, stationSelfRegistrationEnabled,
                stationSelfAssociationEnabled);

        final User user = userManager.getUserByCardNumber(cardNumber);
        final ReleaseStationUser rsUser;
        final CardIDAuthResponse r;

        // For an unknown card the station flags are tried in a fixed order: self-registration wins
        // over self-association, which wins over asking for a PIN; with all three off the result
        // is FAILED.
        if (user == null) {
            // Card number not registered with any user
            rsUser = new ReleaseStationUser("CARD: " + cardNumber);
            rsUser.setAuthenticated(false);

            // The PIN is asked for only when no registration or association prompt applies and
            // none was entered yet; a PIN entered for an unknown card still ends in FAILED.
            if (stationSelfRegistrationEnabled) {
                //Unknown card, but self-registration is ON
                r = new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_REGISTRATION);
            } else if (stationSelfAssociationEnabled) {
                //Unknown card, but self-association is ON
                r = new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.UNKNOWN_CARD_REQUEST_ASSOCIATION);
            } else if (stationRequiresPIN && StringUtils.isBlank(cPin)) {
                // Unknown card, but PIN measure is ON; return a request for the PIN
                r = new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED);
            } else {
                r = new CardIDAuthResponse(GeneralAuthStatus.FAILED);
            }
        }
        else {
            // Card number associated with an existing user account

            rsUser = new ReleaseStationUser(user.getUserName());

            // A disabled user is rejected before any PIN handling, so the status is USER_DISABLED
            // even when a correct PIN was given.
            if (user.isDisabledPrinting()) {
                r = new CardIDAuthResponse(GeneralAuthStatus.USER_DISABLED, user.getUserName());
            } else if (stationRequiresPIN) {
                // Card based PIN management is ON
                if (StringUtils.isBlank(cPin)) {
                    //See if user's PIN blank or defined
                    if (user.isCardPin()) {
                        //PIN defined but not presented to station
                        r = new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED);
                    } else {
                        //PIN not set
                        r = new CardIDAuthResponse(CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED);
                    }
                } else if (user.isCardPinMatch(cPin)) {
                    // Success here needs a non-blank PIN that matches the one stored for the
                    // card's user.
                    r = new CardIDAuthResponse(GeneralAuthStatus.SUCCESS, user.getUserName());
                } else {
                    // A wrong PIN gives FAILED, which also writes the invalid-card warning to the
                    // application log below.
                    r = new CardIDAuthResponse(GeneralAuthStatus.FAILED);
                }
            } else {
                // With PINs off at this station, the card alone is enough.
                r = new CardIDAuthResponse(GeneralAuthStatus.SUCCESS, user.getUserName());
            }

            // Only SUCCESS marks the user authenticated and loads rights and account details; PIN
            // prompts and USER_DISABLED leave the user unauthenticated.
            if (r.getStatus() == GeneralAuthStatus.SUCCESS) {
                rsUser.setAuthenticated(true);
                populateReleaseStationUserDetails(user.getUserName(), rsUser);
            } else {
                rsUser.setAuthenticated(false);
            }
        }

        // Only FAILED is logged, so PIN prompts, registration or association offers, and disabled
        // users leave no application log entry.
        if (r.getStatus() == GeneralAuthStatus.FAILED) {
            doAppLog(ApplicationLogLevelEnum.WARNING, "invalid-card-auth", cardNumber);
        }

        // The status is sent by enum constant name, for example "PIN_REQUIRED", together with the
        // status's description text.
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put("status", r.getStatus().name());
        result.put("statusMessage", r.getStatus().getDescription());
        result.put("user",rsUser.saveToHashtable());
        result.put("autoReleasedJobs", r.getAutoReleasedJobs());

        logger.debug("Release station authenticate by card result: {}, {}", rsUser, result);

        return result;
    }

    /**
     * Resets an existing user card PIN.
     */
    public Hashtable<String, Object> resetUserCardPin(
            final String authToken,
            final String releaseStationId,
            final String cardNumber,
            final String newPin) {
        // No current PIN is taken; the user is found from the card number alone.
        checkReleaseStationSession(authToken, releaseStationId);
        logger.debug("Release station changing PIN for card: {}", cardNumber);

        // A card matching no user gives INVALID_CREDENTIALS with a fixed English message.
        final User user = userManager.getUserByCardNumber(cardNumber);

        final SetPINResponse setPINResponse;
        if(user == null) {
            setPINResponse = new SetPINResponse(false, "INVALID_CREDENTIALS", "Card number not found");
        } else {
            // The new PIN is validated before it is stored, so an invalid PIN leaves the saved PIN
            // unchanged.
            final CardPinValidity validity = ExtDeviceUtils.checkPinValidity(newPin);
            if (validity.isValid()) {
                // The PIN is set on the loaded User and only takes effect once saveUser runs on
                // the next line.
                user.setCardPin(newPin);

                userManager.saveUser(user);
                setPINResponse = new SetPINResponse(true, "", "");
            } else {
                // The reason for rejection is translated with the server's default locale, not the
                // client's.
                setPINResponse = new SetPINResponse(false, "INVALID_PIN", validity.getLocalizedName(Locale.getDefault()));
            }
        }

        Hashtable<String, Object> result = new Hashtable<String, Object>();

        // The SetPINResponse is flattened into the same status and statusMessage keys that the
        // card authentication result uses.
        if (setPINResponse.isSuccess()) {
            result.put("status", "SUCCESS");
            result.put("statusMessage", "");
        } else {
            result.put("status", setPINResponse.getErrorCode());
            result.put("statusMessage", setPINResponse.getErrorMessage());
        }

        return result;
    }

    /**
     * Register a new user after the user has presented a card unknown to the application.
     * On success, the card number is associated with the newly created user.
     */
    public Hashtable<String, Object> registerInternalUserWithCardNo(
            final String authToken,
            final String releaseStationId,
            String cardNumber,
            final String pin) {

        // Registration happens only through an authenticated station.
        checkReleaseStationSession(authToken, releaseStationId);

        // Trimmed first, so a null or whitespace-only card number becomes empty and is rejected as
        // INVALID_CARD_NO.
        cardNumber = StringUtils.trimToEmpty(cardNumber);

        if (cardNumber.isEmpty()) {
            return new ReleaseStationRegisterUserResponse("INVALID_CARD_NO", null).saveToHashtable();
        }

        // The PIN is optional: an empty PIN skips validation and the user is created with an empty
        // PIN, while a non-empty one must pass checkPinValidity.
        final String cPin = StringUtils.trimToEmpty(pin);
        if (! cPin.isEmpty()) {
            final CardPinValidity v = ExtDeviceUtils.checkPinValidity(cPin);
            if (! v.isValid()) {
                return new ReleaseStationRegisterUserResponse("INVALID_PIN", null).saveToHashtable();
            }
        }

        // The user name is generated on the server, never taken from the client.
        final String userName = internalUserManager.generateNewInternalUserName();

        // The trimmed PIN is passed in both the second and fourth positions; the fixed true flag
        // is passed as shown, with no argument taken from the client.
        final CreateInternalUserResponse r = internalUserManager.createInternalUser(
                userName,
                cPin,
                cardNumber,
                cPin,
                "",
                "",
                true);

        // Only successful creation is written to the application log; other statuses go back to
        // the client without a log entry.
        if (r.getStatus() == CreateInternalUserResponse.CreateStatus.SUCCESS) {
            applicationLogManager.logInfo(this.getClass(), "ReleaseStationRPCHandler.card-self-registration.success",
                    new String[]{r.getCardIdNumber(), releaseStationId});
        }

        // The creation status is sent by enum constant name, with the created user name; the user
        // name comes from the creation response, so it may be null when creation failed.
        return new ReleaseStationRegisterUserResponse(r.getStatus().name(), r.getUsername()).saveToHashtable();
    }

    /**
     * Gets the account details of a user
     * @return an {@link ReleaseStationUser.AccountDetails} hashtable.
     */
    public Hashtable<String, Object> getUserAccountDetails(
            final String authToken,
            final String releaseStationId,
            final String networkUsername) {
        // Checks the session before running the private lookup that
        // populateReleaseStationUserDetails also uses.
        checkReleaseStationSession(authToken, releaseStationId);
        logger.debug("Get user account details: {}", networkUsername);

        final ReleaseStationUser.AccountDetails acct =
                getUserAccountDetails(networkUsername);

        return acct.saveToHashtable();
    }

    /**
     * Shared by the public RPC and by populateReleaseStationUserDetails; names are normalised
     * first so both callers can pass raw network names.
     */
    private ReleaseStationUser.AccountDetails getUserAccountDetails(final String networkUsername) {
        final String userName = userManager.normaliseNetworkUsername(networkUsername);
        final User user = userManager.getUser(userName);

        // An unknown user gets default account details rather than an error, so the caller cannot
        // tell a missing user from an empty account this way.
        if (user == null) {
            // The user doesn't exist in our system... Nothing to do.
            return new ReleaseStationUser.AccountDetails();
        }

        // Balances come back as a pair: internal first, external second.
        final Pair<Double, Double> r = creditSourceManager.lookUpInternalAndExternalUserBalance(user);
        double internalBalance = r.get0();
        double externalBalance = r.get1();

        // Internal and external credit are added together: internal 5.00 and external 2.50 give a
        // total of 7.50, which is formatted for display below, while the external part is also
        // sent on its own.
        double totalBalance = internalBalance + externalBalance;

        // The restricted flag comes from the user's built-in account only, not from the external
        // credit source.
        return new ReleaseStationUser.AccountDetails(
                totalBalance, creditUtilities.formatBalance(totalBalance, null),
                        user.getBuiltInUserAccount().isRestricted(),
                        externalBalance);
    }

    /**
     * Checks whether a user exists or not
     */
    public boolean userExists(final String authToken, final String releaseStationId, final String networkUsername) {
        // Validated even though it only reveals whether a user exists.
        checkReleaseStationSession(authToken, releaseStationId);

        // Lookup uses the normalised name, so different spellings that normalise alike give the
        // same answer.
        final String normalisedUserName = userManager.normaliseNetworkUsername(networkUsername);
        final User user = userManager.getUser(normalisedUserName);

        return (user != null);
    }

    /**
     * Returns only display names, so the client cannot see any other printer attributes through
     * this call.
     */
    public Vector<String> getPrinters(final String authToken, final String releaseStationId) {
        checkReleaseStationSession(authToken, releaseStationId);

        // Templates are left out by the filter here and again in the stream below, so a template
        // returned by the query still never reaches the client.
        final PrinterFilter f = new PrinterFilter();
        f.setIncludeTemplate(false);

        // The other query arguments are passed as fixed values; nothing from the client shapes the
        // query.
        final List<Printer> printers = printerManager.findPrinters(f, null, false, 0, 0);
        return printers.stream()
            .filter(printer -> !printer.isTemplatePrinter())
            .map(Printer::getDisplayName)
            .collect(Collectors.toCollection(Vector::new));
    }

    /**
     * Check if the release station details are valid
     */
    private void checkReleaseStationSession(final String authToken, final String releaseStationId) {
        // The session check is left entirely to the manager; every request method except getConfig
        // and the two station-authentication methods calls it before doing any work.
        releaseStationManager.checkReleaseStationSession(authToken, releaseStationId);
    }

    /**
     * Logs a message to the application log.
     */
    private void doAppLog(ApplicationLogLevelEnum level, String key, String ... args) {
        // The caller's remote address is read from thread-bound details and recorded as the log
        // entry's server name.
        final String serverName = (String) ThreadDetails.getValue("RPC_REMOTE_ADDRESS");

        final String messageKey;

        // Keys may be given with or without the class prefix: "invalid-card-auth" becomes
        // "ReleaseStationRPCHandler.invalid-card-auth", while a key already starting with
        // "ReleaseStationRPCHandler" is used as given.
        if (key.startsWith("ReleaseStationRPCHandler")) {
            // It's already absolute.
            messageKey = key;
        } else {
            messageKey =  "ReleaseStationRPCHandler." + key;
        }

        // The args fill the message template's placeholders in order, for example the card number
        // and the station id.
        String message = Messages.getString(this.getClass(), messageKey, args);
        applicationLogManager.logRaw(serverName, level, message);
    }

    /*
     * Setters for injecting dependencies
     */
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void setReleaseStationManager(ReleaseStationManager releaseStationManager) {
        this.releaseStationManager = releaseStationManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setCreditUtilities(CreditUtilities creditUtilities) {
        this.creditUtilities = creditUtilities;
    }

    public void setCreditSourceManager(CreditSourceManager creditSourceManager) {
        this.creditSourceManager = creditSourceManager;
    }

    public void setPrinterManager(final PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    public void setInternalUserManager(final InternalUserManager internalUserManager) {
        this.internalUserManager = internalUserManager;
    }

    public void setUserCoordinator(final UserCoordinator userCoordinator) {
        this.userCoordinator = userCoordinator;
    }

    public void setReleaseStationStatsCollector(final ReleaseStationStatsCollector releaseStationStatsCollector) {
        // The stats collector is touched only after a release whose status is Success, in both
        // releaseJob and releaseJobs.
        this.releaseStationStatsCollector = releaseStationStatsCollector;
    }
}
