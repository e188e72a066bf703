package biz.brarorex.pcng.release;

import biz.brarorex.pcng.common.release.JobReleaseStatus;
import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.common.release.ReleaseStationJob;
import biz.brarorex.pcng.common.release.ReleaseStationRegisterUserResponse;
import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager class for managing remote connection to server through XML RPC. This class simply makes calls to the server.
 */
@SuppressWarnings("HardcodedFileSeparator")
public class ServerConnection {

    private static final Logger logger = LoggerFactory.getLogger(ServerConnection.class);

    /** The prefix used for RPC methods. */
    private static final String METHOD_PREFIX = "releaseStation.";

    /** XML RPC Method used for getting Release Station configuration */
    private static final String METHOD_GET_CONFIG = METHOD_PREFIX + "getConfig";

    /** XML RPC Method used for authenticating this Release Station */
    private static final String METHOD_AUTHENTICATE_RELEASE_STATION = METHOD_PREFIX + "authenticateReleaseStation";

    /** XML RPC method for getting held jobs */
    private static final String METHOD_GET_HELD_JOBS = METHOD_PREFIX + "getHeldJobs2";

    /** XML RPC method for releasing a job */
    private static final String METHOD_RELEASE_JOB = METHOD_PREFIX + "releaseJob";

    /** XML RPC method for releasing multiple jobs */
    private static final String METHOD_RELEASE_JOBS = METHOD_PREFIX + "releaseJobs";

    /** XML RPC method for cancelling a job */
    private static final String METHOD_CANCEL_JOB = METHOD_PREFIX + "cancelJob";

    /** XML RPC method for cancelling multiple jobs */
    private static final String METHOD_CANCEL_JOBS = METHOD_PREFIX + "cancelJobs";

    /** XML RPC method for authenticating a user */
    private static final String METHOD_AUTHENTICATE_USER = METHOD_PREFIX + "authenticateUser";

    /** XML RPC method for authenticating a user with a card number */
    private static final String METHOD_AUTHENTICATE_USER_WITH_CARD_NO = METHOD_PREFIX + "authenticateUserWithCardNo";

    /** XML RPC method for checking whether a user exists. */
    private static final String METHOD_USER_EXISTS = METHOD_PREFIX + "userExists";

    /** XML RPC method for getting user account details */
    private static final String METHOD_GET_USER_ACCT_DETAILS = METHOD_PREFIX + "getUserAccountDetails";

    /** XML RPC method for registering an internal user with a card number */
    private static final String METHOD_REGISTER_INTERNAL_USER_WITH_CARD_NO = METHOD_PREFIX +
            "registerInternalUserWithCardNo";

    /** XML RPC method for resetting a user's card PIN */
    private static final String METHOD_RESET_USER_CARD_PIN = METHOD_PREFIX + "resetUserCardPin";

    /** XML RPC method for associating a card to an existing user with a password */
    private static final String ASSOCIATE_CARD_NUMBER_WITH_USER_PASSWORD = METHOD_PREFIX +
            "associateCardNoWithUserWithPassword";

    /** The path on the server that has the RPC */
    private static final String RPC_PATH = "/rpc/release/xmlrpc";

    @Nullable
    private String _authenticationToken;
    private String _releaseStationIdentity = StringUtils.trimToEmpty(NetworkUtils.getComputerName());

    private final XmlRpcClient _xmlRpcClient;

    /**
     * Constructor
     * @param serverName server address to connect to
     * @param port port to connect on
     * @param useSSL whether to use SSL or not.
     */
    public ServerConnection(final String serverName, final int port, final boolean useSSL) {

        if (StringUtils.isBlank(_releaseStationIdentity)) {

            _releaseStationIdentity = StringUtils.trimToEmpty(NetworkUtils.getIpAddress());
            if (StringUtils.isBlank(_releaseStationIdentity)) {
                // One final attempt if all fails.
                _releaseStationIdentity = Checksum.getMD5Sum(String.valueOf(System.currentTimeMillis()));
            }
        }

        try {
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(ServerConnection.class.getPackage().getName());
        } catch (final GeneralSecurityException e) {
            logger.error("Unable to set up SSL to ignore hostname and trust errors.", e);
        }

        _xmlRpcClient = createXmlRpcClient(serverName, port, useSSL);
    }

    /**
     * Creates the XmlRpcClient client for the specified server name and port.
     * @param serverName The server name.
     * @param port The port.
     * @param useSSL Whether to use HTTPS instead of regular HTTP.
     * @return The XmlRpcClient for the specified server name and port.
     */
    XmlRpcClient createXmlRpcClient(final String serverName, final int port, final boolean useSSL) {

        final URL url;
        try {
            url = new URL(useSSL ? "https" : "http", serverName, port, RPC_PATH);
        } catch (final MalformedURLException e) {
            // should not occur
            throw new ServerConnectionException("Invalid URL.", e);
        }

        XmlRpc.setKeepAlive(true);
        XmlRpc.setDefaultInputEncoding("UTF-8");
        XmlRpc.setEncoding("UTF-8");

        return new XmlRpcClient(url);
    }

    /**
     * Connect to the server and receive configurations.
     * @return the configurations received.
     */
    public Hashtable<String, Object> getConfig() {
        final Vector<Object> params = new Vector<>();
        params.add(_releaseStationIdentity);
        return (Hashtable<String, Object>) this.execute(METHOD_GET_CONFIG, params);
    }

    /**
     * Try to authenticate with the server.
     * @param isCommandLineClient whether this is being used in command line mode or GUI mode
     *
     * @return ReleaseStationAuthResponse
     */
    ReleaseStationAuthResponse authenticate(final boolean isCommandLineClient) {
        final int clientAPIVersion = 3;

        final Vector<Object> params = new Vector<>();
        params.add(_releaseStationIdentity);
        params.add("");
        params.add(isCommandLineClient ? "commandLine" : "gui");
        params.add(clientAPIVersion);

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this
                .execute(METHOD_AUTHENTICATE_RELEASE_STATION, params);

        final ReleaseStationAuthResponse resp = new ReleaseStationAuthResponse(data);
        if (resp.isAuthenticated()) {
            _authenticationToken = resp.getAuthToken();
        } else {
            _authenticationToken = "";
            logger.error("Authentication failed with error: {}", resp.getErrorMessage());
        }

        return resp;
    }

    /**
     * retrieves a list of held jobs from the server
     *
     * @param managerMode whether to retrieve jobs in manager mode
     * @param forUser forUser
     * @param forPrinters forPrinters
     * @param includeDeniedJobs includeDeniedJobs
     * @param locale the locale for retrieving messages for jobs with errors.
     *
     * @return list of jobs held for release
     */
    @SuppressWarnings("unchecked")
    List<ReleaseStationJob> getHeldJobs(final boolean managerMode, @Nullable final String forUser,
            @Nullable final Vector<String> forPrinters, final boolean includeDeniedJobs, final String locale) {

        final Vector<Object> params = createJobParams(managerMode, StringUtils.trimToEmpty(forUser),
                (forPrinters == null) ? new Vector<String>(0) : forPrinters, includeDeniedJobs, locale);

        final Vector<Hashtable<String, Object>> jobsData = (Vector<Hashtable<String, Object>>) this
                .execute(METHOD_GET_HELD_JOBS, params);

        return jobsData.stream().map(ReleaseStationJob::new).collect(Collectors.toList());
    }

    /**
     * Release a single job
     * @param jobEventId Unique job id from the server
     * @param chargeToUser the user to charge
     * @param releaseToQueues the queues to release the job to
     * @param blockReleaseOnPrinterError whether to block release if printer issues occur.
     *
     * @return JobReleaseStatus - returned status of call
     */
    JobReleaseStatus releaseJob(final String jobEventId, @Nullable final String chargeToUser,
            final Vector<String> releaseToQueues, final boolean blockReleaseOnPrinterError) {

        final Vector<Object> params = createJobParams(jobEventId, chargedUsername(chargeToUser), releaseToQueues,
                blockReleaseOnPrinterError);

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this
                .execute(METHOD_RELEASE_JOB, params);
        return new JobReleaseStatus(data);
    }

    /**
     * Convenience method to consolidate multiple way of specifying the absence of a username. Defaults to an empty
     * string.
     *
     * @param chargeToUser username to charge.
     * @return username to charge or a default value.
     */
    private String chargedUsername(@Nullable final String chargeToUser) {
        return StringUtils.isBlank(chargeToUser) ? "" : chargeToUser;
    }

    private Vector<Object> createJobParams(final Object... args) {
        final Vector<Object> params = new Vector<>();
        appendReleaseStationIdentityParams(params);
        Collections.addAll(params, args);
        return params;
    }

    /**
     * Convenience method for releasing multiple jobs
     * @param jobEventIds the job ids to release
     * @param chargeToUser to the user to charge
     * @param releaseToQueues the queues to release the jobs to
     * @param blockReleaseOnPrinterError whether to block release if printer issues occur.
     *
     * @return JobReleaseStatus - returned status of call
     */
    JobReleaseStatus releaseJobs(final Vector<String> jobEventIds, @Nullable final String chargeToUser,
            final Vector<String> releaseToQueues, final boolean blockReleaseOnPrinterError) {

        final Vector<Object> params = createJobParams(jobEventIds, chargedUsername(chargeToUser), releaseToQueues,
                blockReleaseOnPrinterError);

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this
                .execute(METHOD_RELEASE_JOBS, params);

        return new JobReleaseStatus(data);
    }

    /**
     * Cancel a job
     * @param jobEventId the job to cancel
     */
    void cancelJob(final String jobEventId) {

        final Vector<Object> params = createJobParams(jobEventId);

        this.execute(METHOD_CANCEL_JOB, params);
    }

    /**
     * Cancel multiple jobs
     * @param jobEventIds the jobs to cancel.
     */
    void cancelJobs(final Vector<String> jobEventIds) {

        final Vector<Object> params = createJobParams(jobEventIds);

        this.execute(METHOD_CANCEL_JOBS, params);
    }

    /**
     * Authenticates a username and password with the server and converts the result into a
     * {@link ReleaseStationUser} object.
     *
     * @param userName the username of the user being authenticated
     * @param password the user's password.
     * @return {@link ReleaseStationUser}
     */
    ReleaseStationUser authenticateUser(final String userName, final String password) {

        final Vector<Object> params = createJobParams(userName, password);

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this
                .execute(METHOD_AUTHENTICATE_USER, params);

        return new ReleaseStationUser(data);
    }

    /**
     * Response corresponding to a card authentication request. Contains the status of the request, and the user object
     * as a result of the authentication.
     */
    public static class CardAuthenticationResponse {

        /**
         * Status of the authentication request.
         */
        public enum Status {
            /** The given card is associated with the user, and the given PIN is correct. */
            Success("SUCCESS"),
            /** User disabled. */
            UserDisabled("USER_DISABLED"),
            /** An unanticipated error occurred. */
            Failed("FAILED"),
            /** The card is associated to a user, but the user requires a PIN. */
            PINRequired("PIN_REQUIRED"),
            /** The card is associated to a user, but a new card pin should be set. */
            NewPINRequired("NEW_PIN_REQUIRED"),
            /** The card is associated to a user, but the given PIN is incorrect. */
            AccessDenied("ACCESS_DENIED"),
            /** The card is not in use and self-registration is enabled. */
            UnknownCardRequestRegistration("UNKNOWN_CARD_REQUEST_REGISTRATION"),
            /** The card is not in use and self-association is enabled. */
            UnknownCardRequestAssociation("UNKNOWN_CARD_REQUEST_ASSOCIATION"),
            /** Invalid card type selected. */
            UnknownCardInvalidType("UNKNOWN_CARD_INVALID_TYPE");

            /** The code. */
            private final String _code;

            /**
             * Constructor.
             * @param code The code for this enum value.
             */
            Status(final String code) {
                _code = code;
            }

            /**
             * Converts a code to a corresponding Status enum value.
             * @param code The code to convert.
             * @return The corresponding Status enum value, or null if no match.
             */
            @Nullable
            public static Status valueOfCode(final String code) {
                for (final Status s : values()) {
                    if (s._code.equals(code)) {
                        return s;
                    }
                }

                return null;
            }

            /**
             * Gets the code for this enum value.
             * @return The code for this enum value.
             */
            public String getCode() {
                return _code;
            }

            /**
             * Gets a user-friendly description of this status.
             * @return The description for this status.
             */
            public String getDescription() {
                return Messages.getString(Status.class, "CardAuthenticationResponse.Status." + name());
            }
        }

        /** The status of the authentication request. */
        private final Status _status;

        /** The status message. */
        private final String _statusMessage;

        /** The user associated to the card. */
        private final ReleaseStationUser _user;

        /**
         * Constructor.
         * @param statusIn The status code; unknown codes are treated as failed.
         * @param statusMessage The status message.
         * @param user The user associated to the card.
         */
        public CardAuthenticationResponse(final String statusIn, final String statusMessage,
                final ReleaseStationUser user) {
            @Nullable Status status = Status.valueOfCode(statusIn);
            if (status == null) {
                status = Status.Failed;
            }
            _status = status;
            _statusMessage = statusMessage;
            _user = user;
        }

        /**
         * Gets the status.
         * @return The status.
         */
        public Status getStatus() {
            return _status;
        }

        /**
         * Gets the status message.
         * @return The status message.
         */
        String getStatusMessage() {
            return _statusMessage;
        }

        /**
         * Gets the user.
         * @return The user.
         */
        public ReleaseStationUser getUser() {
            return _user;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("status", _status)
                    .append("statusMessage", _statusMessage).append("user", _user)
                    .toString();
        }
    }

    /**
     * Authenticates the specified card with a PIN. Convenience method that wraps and converts a card number to a
     * {@link CardAuthenticationResponse} object.
     *
     * @param cardNumber the card number
     * @param pin the card PIN
     * @param pinRequired whether a PIN is required
     * @param selfRegistrationEnabled whether self-registration of unknown cards is enabled
     * @param selfAssociationEnabled whether self-association of unknown cards is enabled
     * @return CardAuthenticationResponse
     */
    CardAuthenticationResponse authenticateUserWithCardNumber(final String cardNumber, final String pin,
            final boolean pinRequired, final boolean selfRegistrationEnabled, final boolean selfAssociationEnabled) {

        final Vector<Object> params = createJobParams(StringUtils.trimToEmpty(cardNumber), StringUtils.trimToEmpty(pin),
                pinRequired, selfRegistrationEnabled, selfAssociationEnabled);

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this
                .execute(METHOD_AUTHENTICATE_USER_WITH_CARD_NO, params);

        final String status = (String) data.get("status");
        final String statusMessage = (String) data.get("statusMessage");
        final Hashtable<String, Object> userData = (Hashtable<String, Object>) data.get("user");
        final ReleaseStationUser user = new ReleaseStationUser(userData);

        final CardAuthenticationResponse response = new CardAuthenticationResponse(status, statusMessage, user);

        logger.debug("Card authentication response: {}", response);

        return response;
    }

    /**
     * A ResetUserCardPINResponse object.
     */
    public static class ResetUserCardPINResponse {
        /**
         * Status of the request.
         */
        @SuppressWarnings("WeakerAccess")
        private final String _status;

        /** The status message. */
        @SuppressWarnings("WeakerAccess")
        private final String _statusMessage;

        /**
         * Constructor.
         * @param status The status.
         * @param statusMessage The status message.
         */
        ResetUserCardPINResponse(final String status, final String statusMessage) {
            _status = status;
            _statusMessage = statusMessage;
        }

        /**
         * Gets the status.
         * @return The status.
         */
        public String getStatus() {
            return _status;
        }

        /**
         * Gets the status message.
         * @return The status message.
         */
        String getStatusMessage() {
            return _statusMessage;
        }
    }

    /**
     * Resets the card PIN of an existing user.
     * @param cardNumber The card number.
     * @param newPIN The new PIN.
     * @return ResetUserCardPINResponse
     */
    ResetUserCardPINResponse resetUserCardPIN(final String cardNumber, final String newPIN) {

        final Vector<Object> params = createJobParams(StringUtils.trimToEmpty(cardNumber), StringUtils.trimToEmpty(newPIN));

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this
                .execute(METHOD_RESET_USER_CARD_PIN, params);

        final String status = (String) data.get("status");
        final String statusMessage = (String) data.get("statusMessage");

        return new ResetUserCardPINResponse(status, statusMessage);
    }

    /**
     * Self registers an internal/device user with a card number.
     * @param cardNumber The card number.
     * @param pin The card PIN, or empty if no PIN.
     * @return ReleaseStationRegisterUserResponse
     */
    ReleaseStationRegisterUserResponse registerInternalUserWithCardNumber(final String cardNumber, final String pin) {

        final Vector<Object> params = createJobParams(StringUtils.trimToEmpty(cardNumber), StringUtils.trimToEmpty(pin));

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this
                .execute(METHOD_REGISTER_INTERNAL_USER_WITH_CARD_NO, params);

        return ReleaseStationRegisterUserResponse.createFromRPCData(data);
    }

    /**
     * get user account details
     * @param userName the user to get account details for
     *
     * @return {@link ReleaseStationUser.AccountDetails}
     */
    ReleaseStationUser.AccountDetails getUserAccountDetails(final String userName) {

        final Vector<Object> params = createJobParams(userName);

        final Hashtable<String, Object> data = (Hashtable<String, Object>) this.execute(METHOD_GET_USER_ACCT_DETAILS,
                params);

        return new ReleaseStationUser.AccountDetails(data);
    }

    /**
     * associate card number to a user
     * @param userName the username to associate the card to
     * @param userPassword the user password
     * @param cardNumber the card number
     *
     * @return true if association was successful / false otherwise
     */
    boolean associateCardNumber(final String userName, final String userPassword, final String cardNumber) {
        final Vector<Object> params = createJobParams(userName, userPassword, cardNumber);
        return (Boolean) this.execute(ASSOCIATE_CARD_NUMBER_WITH_USER_PASSWORD, params);
    }

    /**
     * Checks whether the user exists.
     * @param userName The user name.
     * @return True if the user exists, otherwise false.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean userExists(final String userName) {
        final Vector<Object> params = createJobParams(userName);
        return (Boolean) this.execute(METHOD_USER_EXISTS, params);
    }

    @SuppressWarnings("AssignmentToCollectionOrArrayFieldFromParameter")
    private void appendReleaseStationIdentityParams(final Vector<Object> params) {
        params.add(_authenticationToken);
        params.add(_releaseStationIdentity);
    }

    /**
     * Executes an RPC method on the server, logging the call and wrapping any errors in a
     * {@link ServerConnectionException}.
     *
     * @param method the RPC method to call
     * @param parameters the RPC method parameters
     * @return the RPC call result
     */
    private Object execute(final String method, final Vector<Object> parameters) {
        try {
            final long startTime = System.currentTimeMillis();

            if (logger.isDebugEnabled()) {
                logger.debug("Calling method: {}({})", method, isSensitive(method) ? "params suppressed" : parameters);
            }

            final Object result = _xmlRpcClient.execute(method, parameters);

            if (logger.isDebugEnabled()) {
                logger.debug("Call to method: {} took {} ms. Result: {}", method,
                        (System.currentTimeMillis() - startTime), result);
            }

            if (result instanceof XmlRpcException) {
                throw (XmlRpcException) result;
            }

            return result;

        } catch (final XmlRpcException e) {
            logger.debug(e.getMessage(), e);
            throw new ServerConnectionException(e.getMessage(), e);
        } catch (final IOException e) {
            logger.debug(e.getMessage(), e);
            throw new ServerConnectionException("Problem communicating with server: " + e.getMessage(), e);
        }
    }

    private boolean isSensitive(final String method) {
        return method.contains("authenticateUser") || method.contains("associateCardNo")
                || method.contains("registerInternalUser") || method.contains("Pin");
    }

    /**
     * ServerConnection Exception
     */
    public static class ServerConnectionException extends ApplicationException {

        private static final long serialVersionUID = 8489755657497048409L;
        private final boolean _connectFailed;

        /**
         * Use this constructor if you know that no socket connection could be made (ie timed out or connection
         * refused).
         *
         * @param connectFailed
         *            Was a connection able to be made.
         * @param message
         *            Error message.
         */
        public ServerConnectionException(final boolean connectFailed, final String message) {
            super(message);
            _connectFailed = connectFailed;
        }

        /**
         * Default is false for connectFailed.
         *
         * @see #ServerConnectionException(boolean, String)
         * @param message
         *            Error message.
         */
        public ServerConnectionException(final String message) {
            super(message);
            _connectFailed = false;
        }

        /**
         * Default is false for connectFailed.
         *
         * @see #ServerConnectionException(boolean, String)
         * @param message
         *            Error message.
         * @param cause
         *            Error cause.
         */
        public ServerConnectionException(final String message, final Throwable cause) {
            super(message, cause);
            _connectFailed = false;
        }

        /**
         * @return the connectFailed
         */
        public boolean isConnectFailed() {
            return _connectFailed;
        }
    }

    @Nullable
    String getAuthenticationToken() {
        return _authenticationToken;
    }

    String getReleaseStationIdentity() {
        return _releaseStationIdentity;
    }
}
