/*
 * Runs a multi-step login conversation with a device's authentication web service. Each device
 * request reaches validateAndContinue, which dispatches on the LoginState stored in the
 * ConvAuthSession. Each handler answers with one screen (text prompt, numeric prompt, confirm
 * dialog or access-allowed) and, through gotoNextState, records the state that will handle the
 * next reply. Confirm dialogs store yes/no lambdas in the session, so the next request in the
 * Confirm state resumes whichever step built the dialog. Authentication, account lookups, balances
 * and job release go through ExtDeviceAPI and ExtDeviceReleaseAPI, while locale, session closing
 * and login registration go through XeroxConvAuthManager; fatal failures close the session and
 * throw an AbortException_Exception instead of returning a screen.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession.LoginState;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.concurrent.Threads;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.device.web.MessagesPackage;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.AuthStatus;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceCommon;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;
import com.papercut.server.lang.ext.device.SetPINResponse;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.xerox.webservices.office.smart_auth._1.AbortException;
import com.xerox.webservices.office.smart_auth._1.AbortException_Exception;
import com.xerox.webservices.office.smart_auth._1.AccessAllowedType;
import com.xerox.webservices.office.smart_auth._1.AuthenticationType;
import com.xerox.webservices.office.smart_auth._1.ConfirmType;
import com.xerox.webservices.office.smart_auth._1.NumericPromptType;
import com.xerox.webservices.office.smart_auth._1.PromptType;
import com.xerox.webservices.office.smart_auth._1.ValidateAndContinueRequest;
import com.xerox.webservices.office.smart_auth._1.ValidateAndContinueResponse;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bean that holds only its three final collaborators and constants. All per-login
 * conversation state lives in the ConvAuthSession passed into each call, so one instance serves
 * every session.
 */
@Component
public class WorkflowController {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowController.class);

    /**
     * Upper bound, in characters, for a prompt's field label once truncateFieldLabel has added its
     * colon and space. A longer label is cut to 38 characters plus the ellipsis below, which keeps
     * it at exactly this length.
     */
    private static final int MAX_FIELD_LABEL_LENGTH = 39;
    /**
     * Appended only to a label that truncateFieldLabel had to cut, so a cut label ends in one
     * ellipsis character instead of a colon.
     */
    private static final char HORIZONTAL_ELLIPSIS_CHAR = '\u2026';
    /**
     * Added by truncateFieldLabel after a label that still has room and does not already end with
     * this character.
     */
    private static final char TERMINATING_CHAR = ':';
    private static final char SPACER_CHAR = ' ';
    /**
     * Bundle owner for the shared login strings (generic failure, default guest label, PIN
     * mismatch). getMessage, by contrast, reads this class's own bundle.
     */
    private static final Class<MessagesPackage> MESSAGES_CLASS = MessagesPackage.class;

    /**
     * Supplies the device locale, the device capability checks, balance checks, session closing
     * and login registration used throughout the workflow.
     */
    private final XeroxConvAuthManager xeroxConvAuthManager;
    private final ExtDeviceAPI extDeviceAPI;
    private final ExtDeviceReleaseAPI extDeviceReleaseAPI;

    /**
     * Constructor injection; the collaborators are set once here and never replaced.
     */
    @Autowired
    public WorkflowController(XeroxConvAuthManager xeroxConvAuthManager, ExtDeviceAPI extDeviceAPI,
                              ExtDeviceReleaseAPI extDeviceReleaseAPI) {
        this.xeroxConvAuthManager = xeroxConvAuthManager;
        this.extDeviceAPI = extDeviceAPI;
        this.extDeviceReleaseAPI = extDeviceReleaseAPI;
    }

    /**
     * Single entry point for each device request. The user's answer to the previous screen arrives
     * as lastFieldValue and is routed by the session's current state. The returned response is the
     * next screen, and by then the handler has already stored the state that will read its answer.
     */
    public ValidateAndContinueResponse validateAndContinue(ConvAuthSession session, String remoteAddr,
                                                           ValidateAndContinueRequest req) throws AbortException_Exception {
        // When this system property is set to any value, every request skips the session state and
        // is served canned test screens instead.
        if (System.getProperty("papercut.xerox-secure-access.gui-test") != null) {
            return guiTesting(session, req.getLastFieldID(), req.getLastFieldValue());
        }

        ValidateAndContinueResponse response;

        // New sessions get the login choice. CardSwiped and BadCardSwipe handlers ignore
        // lastFieldValue; every other handler receives it as the user's typed value or button
        // choice.
        ConvAuthSession.LoginState state = session.getLoginState();
        switch (state) {
            case New: {
                response = displayLoginChoice(session);
                break;
            }
            case CardSwiped:
                response = handleSwipedCard(session);
                break;
            case BadCardSwipe:
                response = handleBadSwipe(session);
                break;
            case CardPINEntry:
                response = handleCardPINEntry(session, req.getLastFieldValue());
                break;
            case CardAssocUsername:
                response = handleCardAssocUsername(session, req.getLastFieldValue());
                break;
            case CardAssocPassword:
                response = handleCardAssocPassword(session, req.getLastFieldValue());
                break;
            case UserIDEntry:
                response = handleUserIDEntry(session, req.getLastFieldValue());
                break;
            case UserPasswordEntry:
                response = handleUserPasswordOrPIN(session, req.getLastFieldValue());
                break;
            case NewPinEntry:
                response = handleEnterNewPIN(session, req.getLastFieldValue());
                break;
            case ConfirmPinEntry:
                response = handleConfirmNewPIN(session, req.getLastFieldValue());
                break;
            case SelectAccount:
                response = handleAccountSelection(session, req.getLastFieldValue());
                break;
            case Confirm:
                response = handleConfirmMessage(session, req.getLastFieldValue());
                break;
            // A request after access was granted re-runs enableDevice, which registers the login
            // again and re-sends access-allowed for the stored user and account.
            case Completed:
            case Verified:
                logger.warn("Unexpected Xerox Conv auth state. Session: {}", session);
                response = enableDevice(session);
                break;
            // Any state without a case of its own throws at runtime instead of returning a
            // response.
            default:
                throw new MatchException(null, null);
        }

        return response;
    }

    /**
     * Entry for a fresh session; the true flag lets handleStartLogin try the automatic guest
     * login.
     */
    private ValidateAndContinueResponse displayLoginChoice(ConvAuthSession session)
            throws AbortException_Exception {
        return handleStartLogin(session, true);
    }

    /**
     * Used after a reset or a bad swipe. The false flag suppresses auto guest login and switches
     * the card-only abort text from the swipe-card-only message to the card-failed message.
     */
    private ValidateAndContinueResponse redisplayLoginChoice(ConvAuthSession session)
            throws AbortException_Exception {
        return handleStartLogin(session, false);
    }

    /**
     * Chooses the first screen. Example: with card login on, ID and username login off and no
     * valid auto-login, a first attempt aborts with the swipe-card-only text and a retry aborts
     * with the card-failed text; both close the session through createAbortException. Every other
     * combination goes on to the user ID prompt.
     */
    private ValidateAndContinueResponse handleStartLogin(ConvAuthSession session, boolean isFirstAttempt)
            throws AbortException_Exception {
        AuthenticationOptions authOpts = session.getAuthOptions();

        // Option: enable auto-guest login ?
        if (isFirstAttempt && authOpts.isEnableGuestAutoLogin()) {
            return startAccountSelectionProcess(session, authOpts.getAutoLoginUserName());
        }

        // Option: only allow login by card & no (auto) guest login, so we can only display one login choice
        if (authOpts.isAllowLoginByCard() && !authOpts.isAllowLoginById() && !authOpts.isAllowLoginByUsernamePassword()
                && !authOpts.isAutoLoginValid()) {

            Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
            throw createAbortException(
                    session,
                    getMessage(deviceLocale, isFirstAttempt ? "swipe-card-only" : "card-failed"),
                    getMessage(deviceLocale, "card-auth-failed"));
        }

        return displayUserIDEntry(session);
    }

    /**
     * Both buttons of the bad-swipe notice lead back to the login choice with isFirstAttempt
     * false, so the user can try again by swiping or by typing an ID.
     */
    private ValidateAndContinueResponse handleBadSwipe(ConvAuthSession session) {
        ValidateAndContinueAction action = this::redisplayLoginChoice;

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
        XeroxText xt = new XeroxText(getMessage(deviceLocale, "bad-track-data"));
        return displayConfirmMessage(session, getMessage(deviceLocale, "bad-card-swipe-title"), "", xt, action, action);
    }

    /**
     * A swipe is first tried with an empty PIN; if the server needs a PIN, handleCardPINEntry
     * receives PIN_REQUIRED and shows the PIN prompt.
     */
    private ValidateAndContinueResponse handleSwipedCard(ConvAuthSession session)
            throws AbortException_Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Handling card swipe: {}", session.getSwipedCardNumber());
        }

        return handleCardPINEntry(session, "");
    }

    /**
     * Authenticates the swiped card with the given PIN, which is empty on the first try, and maps
     * the result. GeneralAuthStatus covers success and plain failures, and CardIDAuthStatus covers
     * follow-ups such as a PIN, a new PIN or card association. Any other status type gives a
     * generic failure screen. Later PIN prompts re-enter this method with the typed value through
     * the CardPINEntry state.
     */
    private ValidateAndContinueResponse handleCardPINEntry(ConvAuthSession session, String pin)
            throws AbortException_Exception {
        // Before anything, let's validate that swiped card is going to be valid
        if (StringUtils.isBlank(session.getSwipedCardNumber())) {
            return restartWorkflow(session);
        }

        CardIDAuthResponse cardResponse;
        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        cardResponse = extDeviceAPI.authenticateUserWithCard(
                session.getDeviceId(),
                session.getSwipedCardNumber(),
                pin);

        // Status types are tested in order: general results first, then card-specific follow-ups,
        // then the generic fallback at the end.
        if (cardResponse.getStatus() instanceof GeneralAuthStatus) {
            if (cardResponse.getStatus() == GeneralAuthStatus.SUCCESS) {
                // Stored so getJobsWaiting can report the jobs released at login instead of
                // querying held jobs.
                session.setAutoReleasedJobs(cardResponse.getAutoReleasedJobs());

                return startAccountSelectionProcess(session, cardResponse.getUserName());
            }

            // Still fail in this instance
            if (session.isCardPinRequired()) {
                String msg = getAuthFailureMessage(
                        session,
                        cardResponse.getStatus(),
                        getMessage(deviceLocale, "card-auth-failed"));

                return displayCardPinFailure(session, msg);
            }

            throw createAbortException(
                    session,
                    getMessage(deviceLocale, "card-failed"),
                    cardResponse.getStatus().getDescription());
        }
        if (cardResponse.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
            return switch ((CardIDAuthResponse.CardIDAuthStatus) cardResponse.getStatus()) {
                case NEW_PIN_REQUIRED -> displayEnterNewPIN(session);
                case PIN_REQUIRED -> {
                    // Remembered so that a later failed attempt with the typed PIN counts as a
                    // retryable PIN error and not as an abort.
                    session.setCardPinRequired(true);

                    yield displayPrompt(
                            session,
                            getMessage(deviceLocale, "pin-field-title"),
                            "pin",
                            getMessage(deviceLocale, "pin-field"),
                            "",
                            true,
                            LoginState.CardPINEntry);
                }
                // An unknown card may be linked to a user account through the association dialog;
                // any card status not listed here aborts the session.
                case UNKNOWN_CARD_REQUEST_ASSOCIATION -> handleCardAssoc(session);
                default -> throw createAbortException(
                        session,
                        getMessage(deviceLocale, "card-failed"),
                        cardResponse.getStatus().getDescription());
            };
        }

        // Else unknown status - pop a generic login failure
        return displayLoginFailure(
                session,
                Messages.getString(MESSAGES_CLASS, deviceLocale, "device.web.login.fail.generic"));

    }

    /**
     * Asks whether to link the unknown card. Yes opens a username prompt whose reply arrives in
     * the CardAssocUsername state; No resets the session and restarts. This method is also the
     * retry action after a failed association, so the question is shown again.
     */
    private ValidateAndContinueResponse handleCardAssoc(ConvAuthSession session) {
        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        // The locale is captured when the question is shown, and the username prompt uses it when
        // the yes action runs on the next request.
        ValidateAndContinueAction assocAction =
                s -> displayPrompt(
                        s,
                        getMessage(deviceLocale, "card-association-title") + " - " + getMessage(deviceLocale, "username-label"),
                        "username",
                        getMessage(deviceLocale, "username-label"),
                        "",
                        false,
                        LoginState.CardAssocUsername);

        XeroxText assocQuestion = new XeroxText(getMessage(deviceLocale, "card-association-instructions"));

        return displayConfirmMessage(
                session,
                getMessage(deviceLocale, "card-association-title"),
                "",
                assocQuestion,
                assocAction,
                getRestartWorkflowAction());
    }

    /**
     * Keeps the typed username in the session for the following request, then asks for a masked
     * password.
     */
    private ValidateAndContinueResponse handleCardAssocUsername(ConvAuthSession session, String userName) {
        session.setEnteredCardAssocUsername(userName);

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        return displayPrompt(
                session,
                getMessage(deviceLocale, "card-association-title") + " - " + getMessage(deviceLocale, "password-label"),
                "password",
                getMessage(deviceLocale, "password-label"),
                "",
                true,
                LoginState.CardAssocPassword);
    }

    /**
     * Links the swiped card to the account given by the stored username and this password. On
     * success, the confirm screen's yes re-runs card authentication with an empty PIN, so the
     * newly linked card continues into the normal card flow; no restarts. On failure, the retry
     * action shows the association question again.
     */
    private ValidateAndContinueResponse handleCardAssocPassword(ConvAuthSession session, String password) {
        AuthStatus status = extDeviceAPI.associateCardNoWithUserWithUsernamePassword(
                session.getDeviceId(),
                session.getEnteredCardAssocUsername(),
                password,
                session.getSwipedCardNumber())
                .getStatus();

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
        if (status == GeneralAuthStatus.SUCCESS) {
            ValidateAndContinueAction action = s -> handleCardPINEntry(s, "");
            XeroxText xt = new XeroxText(getMessage(deviceLocale, "card-association-ok"));
            return displayConfirmMessage(
                    session,
                    getMessage(deviceLocale, "card-association-ok-title"),
                    "",
                    xt,
                    action,
                    getRestartWorkflowAction());
        }

        return displayCardAssociationFailure(session, getMessage(deviceLocale, "card-association-failure"));
    }

    /**
     * Builds the ID/username prompt from the login methods that are enabled. The branches run from
     * the most to the least permissive combination: username, ID and guest together give the
     * combined label with the guest label filled in, while ID alone masks input when the mask
     * option is on. With neither ID nor username login allowed, only a card can log in, so the
     * session is aborted.
     */
    private ValidateAndContinueResponse displayUserIDEntry(ConvAuthSession session)
            throws AbortException_Exception {
        AuthenticationOptions authOpts = session.getAuthOptions();
        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        // The configured guest label is used when ExtDeviceCommon.isNotBlankOrDefault accepts it;
        // otherwise the shared default guest string is used. It appears only in the branches that
        // allow guest access.
        String guestLabel = Optional
                .of(extDeviceAPI.getDeviceConfig(session.getDeviceId(), "ext-device.xerox.guest-access.label"))
                .filter(ExtDeviceCommon::isNotBlankOrDefault)
                .orElse(Messages.getString(MESSAGES_CLASS, deviceLocale, "device.web.login.guest"));

        String fieldLabel;
        String titleSuffix;
        boolean isPromptForIdOnly = false;
        boolean mask = false;

        if (authOpts.isAllowLoginByUsernamePassword() && authOpts.isAllowLoginById()
                && authOpts.isEnableGuestAccessIgnoreByCard()) {
            fieldLabel = getMessage(deviceLocale, "username-id-guest-label", guestLabel);
            titleSuffix = getMessage(deviceLocale, "username-id-label");
        } else if (authOpts.isAllowLoginByUsernamePassword() && authOpts.isAllowLoginById()) {
            titleSuffix = fieldLabel = getMessage(deviceLocale, "username-id-label");
        } else if (authOpts.isAllowLoginByUsernamePassword() && authOpts.isEnableGuestAccessIgnoreByCard()) {
            fieldLabel = getMessage(deviceLocale, "username-guest-label", guestLabel);
            titleSuffix = getMessage(deviceLocale, "username-label");
        } else if (authOpts.isAllowLoginById() && authOpts.isEnableGuestAccessIgnoreByCard()) {
            isPromptForIdOnly = true;
            fieldLabel = getMessage(deviceLocale, "id-guest-label", guestLabel);
            titleSuffix = getMessage(deviceLocale, "id-label");
        } else if (authOpts.isAllowLoginById()) {
            isPromptForIdOnly = true;
            mask = authOpts.isMaskIdNumber();
            titleSuffix = fieldLabel = getMessage(deviceLocale, "id-label");
        } else if (authOpts.isAllowLoginByUsernamePassword()) {
            titleSuffix = fieldLabel = getMessage(deviceLocale, "username-label");
        } else {
            // Hmmm, this mean that we cannot proceed, so only a card swipe can log in
            throw createAbortException(
                    session,
                    getMessage(deviceLocale, "swipe-card-only"),
                    getMessage(deviceLocale, "card-auth-failed"));
        }

        // The numeric keypad is offered only for ID-only prompts, and only when this config value
        // is Y; every prompt that accepts a username uses the text prompt.
        boolean numericConfigEnabled = getBooleanDeviceConfig(session.getDeviceId(),
                "ext-device.xerox.id.number-pad");
        if (isPromptForIdOnly && numericConfigEnabled) {
            return displayNumericPrompt(
                    session,
                    getMessage(deviceLocale, "login-instructions") + " - " + titleSuffix,
                    "userid",
                    fieldLabel,
                    mask,
                    LoginState.UserIDEntry);
        }

        // Else we either prompt for username / ldap or PIN
        return displayPrompt(
                session,
                getMessage(deviceLocale, "login-instructions") + " - " + titleSuffix,
                "userid",
                fieldLabel,
                "",
                mask,
                LoginState.UserIDEntry);
    }

    /**
     * Handles the typed ID or username. Blank input logs in the auto-login user when guest access
     * is on and otherwise shows the prompt again. With ID login allowed, the server is probed
     * before anything else is asked. The code falls through to the password/PIN prompt, whose
     * reply goes to handleUserPasswordOrPIN, only when the input may still be a username or a PIN
     * is needed.
     */
    private ValidateAndContinueResponse handleUserIDEntry(ConvAuthSession session, String enteredUserID)
            throws AbortException_Exception {
        AuthenticationOptions authOpts = session.getAuthOptions();

        if (StringUtils.isBlank(enteredUserID)) {
            // log in as guest if enabled
            if (authOpts.isEnableGuestAccessIgnoreByCard()) {
                return startAccountSelectionProcess(session, authOpts.getAutoLoginUserName());
            }

            // otherwise, restart
            return displayUserIDEntry(session);
        }
        // Stored before any probe, because handleUserPasswordOrPIN and the PIN reset read the
        // entered ID from the session on later requests.
        session.setEnteredUserId(enteredUserID);

        if (authOpts.isAllowLoginById()) {
            if (authOpts.isPinRequiredForId()) {
                // Probes with an empty PIN, through the no-logging call, to learn whether this ID
                // needs a PIN, a new PIN or none.
                CardIDAuthResponse cardResponse = extDeviceAPI.authenticateUserWithIDNoLogging(
                        session.getDeviceId(),
                        enteredUserID,
                        "");
                if (cardResponse.getStatus() == CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED) {
                    return displayEnterNewPIN(session);
                }
                // Any answer other than PIN_REQUIRED clears the PIN flag on the options object,
                // which changes both the check below and the label chosen further down. Example:
                // if the probe returns a failure status, the flag becomes false. With username
                // login also allowed, the code then tries an empty-PIN ID login, and if that fails
                // it shows the plain password label, because the PIN condition no longer holds.
                if (cardResponse.getStatus() != CardIDAuthResponse.CardIDAuthStatus.PIN_REQUIRED) {
                    authOpts.setPinRequiredForId(false);
                }
            }
            if (!authOpts.isPinRequiredForId()) {
                if (authOpts.isAllowLoginByUsernamePassword()) {
                    // No PIN is needed, so an empty-PIN ID login may succeed at once. A failure
                    // falls through to the password prompt, because the input may be a username.
                    CardIDAuthResponse authResponse = extDeviceAPI.authenticateUserWithID(
                            session.getDeviceId(),
                            enteredUserID,
                            "");
                    AuthStatus status = authResponse.getStatus();

                    if (status == GeneralAuthStatus.SUCCESS) {
                        session.setEnteredUserId(enteredUserID);
                        session.setAutoReleasedJobs(authResponse.getAutoReleasedJobs());
                        return startAccountSelectionProcess(session, authResponse.getUserName());
                    }
                } else {
                    // ID login only, with no PIN: the ID is authenticated straight away with an
                    // empty PIN, without a second prompt.
                    return handleUserPasswordOrPIN(session, "");
                }
            }
        }

        // Not allowed to login by username, or user not found
        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        boolean isPromptForPinOnly = false;
        String fieldLabel;

        // Label choice: with both methods allowed and a PIN needed, the field asks for a password
        // or PIN; ID with a PIN asks for the PIN only, which may use the keypad; every other case
        // gets a plain password field.
        if (authOpts.isAllowLoginByUsernamePassword() && authOpts.isAllowLoginById()
                && authOpts.isPinRequiredForId()) {
            fieldLabel = getMessage(deviceLocale, "password-or-pin-label");
        } else if (authOpts.isAllowLoginById() && authOpts.isPinRequiredForId()) {
            isPromptForPinOnly = true;
            fieldLabel = getMessage(deviceLocale, "pin-field");
        } else {
            // regular LDAP login field
            fieldLabel = getMessage(deviceLocale, "password-label");
        }
        boolean numericConfigEnabled = getBooleanDeviceConfig(
                session.getDeviceId(),
                "ext-device.xerox.pin.number-pad");
        if (isPromptForPinOnly && numericConfigEnabled) {
            return displayNumericPrompt(
                    session,
                    getMessage(deviceLocale, "login-instructions") + " - " + fieldLabel,
                    "password",
                    fieldLabel,
                    true,
                    LoginState.UserPasswordEntry);
        }
        return displayPrompt(
                session,
                getMessage(deviceLocale, "login-instructions") + " - " + fieldLabel,
                "password",
                fieldLabel,
                "",
                true,
                LoginState.UserPasswordEntry);
    }

    /**
     * Replaces the default text only for the three GeneralAuthStatus values that have their own
     * messages. Every other status, including any non-general status, keeps defaultMsg.
     */
    private String getAuthFailureMessage(ConvAuthSession session, AuthStatus authStatus, String defaultMsg) {
        String message = defaultMsg;

        if (authStatus instanceof GeneralAuthStatus) {
            Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

            message = switch ((GeneralAuthStatus) authStatus) {
                case USER_DISABLED -> getMessage(deviceLocale, "printing-disabled");
                case ACCESS_DENIED -> getMessage(deviceLocale, "access-denied");
                case NOT_LICENSED -> getMessage(deviceLocale, "auth-not-licensed");
                default -> defaultMsg;
            };
        }

        return message;
    }

    /**
     * Authenticates the second factor. A swiped card takes priority when card login is allowed.
     * Otherwise ID login is used when the entered value is a known identity number or username
     * login is off. If neither applies, authResponse stays null and a username/password login is
     * tried. Only the password path stores the secret in the session, where enableDevice forwards
     * it to the device.
     */
    private ValidateAndContinueResponse handleUserPasswordOrPIN(ConvAuthSession session, String passOrPIN)
            throws AbortException_Exception {
        AuthenticationOptions authOpts = session.getAuthOptions();

        CardIDAuthResponse authResponse;
        boolean isCard = false;

        authResponse = null;
        if (authOpts.isAllowLoginByCard() && StringUtils.isNotBlank(session.getSwipedCardNumber())) {
            authResponse = extDeviceAPI.authenticateUserWithCard(
                    session.getDeviceId(),
                    session.getSwipedCardNumber(),
                    passOrPIN);
            isCard = true;
        } else if (authOpts.isAllowLoginById()) {
            // Example: with ID and username login both enabled, input that matches no identity
            // number skips this branch and is checked as a username with a password.
            if (extDeviceAPI.getUserWithIdentityNo(session.getEnteredUserId()) != null
                    || !authOpts.isAllowLoginByUsernamePassword()) {
                authResponse = extDeviceAPI.authenticateUserWithID(
                        session.getDeviceId(),
                        session.getEnteredUserId(),
                        passOrPIN);
            }
        }

        // A non-null response means the card or ID path was taken, so its result is final and the
        // password login below is not tried.
        if (authResponse != null) {
            AuthStatus status = authResponse.getStatus();
            if (status == GeneralAuthStatus.SUCCESS) {
                session.setAutoReleasedJobs(authResponse.getAutoReleasedJobs());
                return startAccountSelectionProcess(session, authResponse.getUserName());
            }
            logger.debug("Card/Id failure response: {}", authResponse);

            // A card or ID whose PIN must be replaced goes to the new PIN prompt instead of a
            // failure screen.
            if (status == CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED) {
                return displayEnterNewPIN(session);
            }

            String msg = getAuthFailureMessage(session, status, authResponse.getStatus().getDescription());
            return displayLoginFailure(session, msg);
        }
        UserPasswordAuthResponse userAuthResponse = extDeviceAPI.authenticateUserWithPassword(
                session.getDeviceId(),
                session.getEnteredUserId(),
                passOrPIN);
        if (userAuthResponse.isSuccess()) {
            session.setAutoReleasedJobs(userAuthResponse.getAutoReleasedJobs());
            // Kept for enableDevice, which sends it as the network password only when it is not
            // blank.
            session.setUserPassword(passOrPIN);
            return startAccountSelectionProcess(session, userAuthResponse.getUserName());
        }
        logger.debug("User/pass failure response: {}", userAuthResponse);

        String msg = getAuthFailureMessage(session, userAuthResponse.getStatus(), userAuthResponse.getError());
        return displayLoginFailure(session, msg);
    }

    /**
     * Shows the new PIN prompt, using the keypad version when the PIN number-pad config is Y. It
     * is also the retry action for every PIN error screen, through getEnterNewPINAction.
     */
    private ValidateAndContinueResponse displayEnterNewPIN(ConvAuthSession session) {
        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
        boolean numericConfigEnabled = getBooleanDeviceConfig(
                session.getDeviceId(),
                "ext-device.xerox.pin.number-pad");
        if (numericConfigEnabled) {
            return displayNumericPrompt(
                    session,
                    getMessage(deviceLocale, "new-pin-title"),
                    "newpin",
                    getMessage(deviceLocale, "new-pin-label"),
                    true,
                    LoginState.NewPinEntry);
        }
        return displayPrompt(
                session,
                getMessage(deviceLocale, "new-pin-title"),
                "newpin",
                getMessage(deviceLocale, "new-pin-label"),
                "",
                true,
                LoginState.NewPinEntry);

    }

    /**
     * Requires the trimmed entry to consist only of four or more ASCII digits: 1234 and 000123
     * pass, while 123 and 12a4 fail. A failure offers retry (the new PIN prompt) or a restart. A
     * valid PIN is stored in the session and is followed by a masked confirmation prompt.
     */
    private ValidateAndContinueResponse handleEnterNewPIN(ConvAuthSession session, String newPIN) {
        newPIN = StringUtils.trimToEmpty(newPIN);

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
        if (!Pattern.matches("[\\d]{4,}", newPIN)) {
            return displayConfirmMessage(
                    session,
                    getMessage(deviceLocale, "pin-failure-title"),
                    "",
                    new XeroxText(getMessage(deviceLocale, "pin-failure")),
                    getEnterNewPINAction(),
                    getRestartWorkflowAction());
        }
        session.setEnteredNewPIN(newPIN);
        return displayPrompt(
                session,
                getMessage(deviceLocale, "confirm-pin"),
                "confirmpin",
                getMessage(deviceLocale, "confirm-pin"),
                "",
                true,
                LoginState.ConfirmPinEntry);
    }

    /**
     * Compares the trimmed confirmation with the stored new PIN. On a match, the PIN is reset for
     * the card if one was swiped, or otherwise for the entered user ID. The same PIN is then used
     * to log in through handleUserPasswordOrPIN. A mismatch or a failed reset offers the new PIN
     * prompt again or a restart.
     */
    private ValidateAndContinueResponse handleConfirmNewPIN(ConvAuthSession session, String confirmPIN)
            throws AbortException_Exception {
        confirmPIN = StringUtils.trimToEmpty(confirmPIN);

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
        // if PIN values match
        if (!session.getEnteredNewPIN().equals(confirmPIN)) {
            return displayConfirmMessage(
                    session,
                    getMessage(deviceLocale, "confirm-pin-failure-title"),
                    "",
                    new XeroxText(
                            Messages.getString(MESSAGES_CLASS, deviceLocale, "device.web.login.confirmed-new-pin.mismatch")),
                    getEnterNewPINAction(),
                    getRestartWorkflowAction());
        }
        SetPINResponse pinResponse;
        // A swiped card in the session decides which record gets the new PIN, matching the
        // card-first order in handleUserPasswordOrPIN.
        if (StringUtils.isNotBlank(session.getSwipedCardNumber())) {
            pinResponse = extDeviceAPI.resetUserCardPin(
                    session.getDeviceId(),
                    session.getSwipedCardNumber(),
                    session.getEnteredNewPIN());
        } else {
            pinResponse = extDeviceAPI.resetUserIDPin(session.getEnteredUserId(), session.getEnteredNewPIN());
        }
        if (pinResponse.isSuccess()) {
            return handleUserPasswordOrPIN(session, session.getEnteredNewPIN());
        }
        return displayConfirmMessage(
                session,
                getMessage(deviceLocale, "new-pin-failure-title"),
                "",
                new XeroxText(pinResponse.getErrorMessage()),
                getEnterNewPINAction(),
                getRestartWorkflowAction());
    }

    /**
     * Shared retry action for the PIN format, mismatch and reset failure screens.
     */
    private ValidateAndContinueAction getEnterNewPINAction() {
        return this::displayEnterNewPIN;
    }

    /**
     * Builds the account prompt from the user's current selection options, preferring selection
     * from a list over entry of a code. If neither is allowed, a login failure is shown. When a
     * personal account is allowed, the short message adds its instructions, which matches the
     * blank-or-0 handling in handleAccountSelection. This is also the retry action, so the options
     * are fetched again each time.
     */
    private ValidateAndContinueResponse displayAccountSelection(ConvAuthSession session, String userName) {
        AccountSelectionOptions acctSelOpts = extDeviceAPI.getUserAccountSelectionOptions(userName,
                session.getDeviceId());

        String title;
        String fieldLabel;

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        if (acctSelOpts.isSharedAccountFromListAllowed()) {
            title = getMessage(deviceLocale, "account-field-title");
            fieldLabel = getMessage(deviceLocale, "account-field");
        } else if (acctSelOpts.isSharedAccountWithCodeAllowed()) {
            title = getMessage(deviceLocale, "account-code-field-title");
            fieldLabel = getMessage(deviceLocale, "account-code-field");
        } else {
            logger.error("Unexpected login state. {}", acctSelOpts);
            return displayLoginFailure(session, getMessage(deviceLocale, "login-error"));
        }

        String shortMessage = "";
        if (acctSelOpts.isPersonalAccountAllowed()) {
            shortMessage += getMessage(deviceLocale, "personal-account-instructions");
        }
        return displayPrompt(
                session,
                title,
                "accountcode",
                fieldLabel,
                shortMessage,
                false,
                LoginState.SelectAccount);
    }

    /**
     * Resolves the typed account. Blank or 0 means the personal account when that is allowed.
     * Otherwise lookup tries a full code, then an exact full name, then a name search filtered to
     * enabled accounts whose name contains the input, ignoring case. A disabled match shows the
     * disabled screen, and exactly one search hit is used. Zero or several hits show a
     * retry/restart dialog.
     */
    private ValidateAndContinueResponse handleAccountSelection(ConvAuthSession session, String accountInput)
            throws AbortException_Exception {
        AccountSelectionOptions acctSelOpts = extDeviceAPI
                .getUserAccountSelectionOptions(session.getUserName(), session.getDeviceId());

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        // Did the user enter an empty value?
        if (acctSelOpts.isPersonalAccountAllowed()
                && (StringUtils.isBlank(accountInput) || "0".equals(accountInput))) {
            logger.debug("User selected personal account.");
            return displayDeviceAccessApproved(session, session.getUserName(), null, true);
        } else if (StringUtils.isBlank(accountInput)) {
            return displayConfirmMessage(
                    session,
                    getMessage(deviceLocale, "input-required"),
                    "",
                    new XeroxText(getMessage(deviceLocale, "account-pin-instructions")),
                    getSelectAccountAction(), // try again action
                    getRestartWorkflowAction()); // cancel/restart action
        }

        // The user entered something.

        SharedAccount acct;

        // Assume user has entered an account PIN number...
        acct = extDeviceAPI.getSharedAccountByFullCode(session.getDeviceId(), session.getUserName(), accountInput);
        if (acct != null) {
            if (!acct.isEnabled()) {
                return displaySelectedAccountDisabled(session);
            }
        } else {
            // Assume user has entered a full account name
            acct = extDeviceAPI.getUserSharedAccountsByFullName(
                    session.getDeviceId(),
                    session.getUserName(),
                    accountInput);

            if (acct != null) {
                if (!acct.isEnabled()) {
                    return displaySelectedAccountDisabled(session);
                }
            } else {
                // Else assume a partial ID has been entered for fuzzy matching
                List<SharedAccount> accts = extDeviceAPI.searchUserSharedAccountsByName(
                        session.getDeviceId(),
                        session.getUserName(),
                        false,
                        accountInput,
                        false,
                        0,
                        10);

                // Filter out disabled accounts and accounts whose name doesn't contain the input
                for (Iterator<SharedAccount> it = accts.iterator(); it.hasNext(); ) {
                    final SharedAccount candidate = it.next();
                    if (!candidate.isEnabled()) {
                        logger.debug("Remove disabled: {}", candidate);
                        it.remove();
                        continue;
                    }
                    // Example: the input mark keeps Marketing but drops any account whose name
                    // lacks that substring, whatever the search call itself matched.
                    if (!candidate
                            .getAccountFullName()
                            .toLowerCase()
                            .contains(accountInput.toLowerCase())) {
                        logger.debug("Removing non-match: {}", candidate);
                        it.remove();
                    }
                }

                if (accts.size() == 1) {
                    // If single account identified then use it
                    acct = accts.getFirst();
                    if (!acct.isEnabled()) {
                        return displaySelectedAccountDisabled(session);
                    }
                } else {
                    // Unknown account
                    if (accts.isEmpty()) {
                        // No matches
                        return displayConfirmMessage(
                                session,
                                getMessage(deviceLocale, "account-search-failure-title"),
                                "",
                                new XeroxText(getMessage(deviceLocale, "account-search-failure")),
                                getSelectAccountAction(), // try again action
                                getRestartWorkflowAction()); // cancel/restart action
                    } else {
                        // More than one match
                        logger.debug("Multiple matches: {}", accts.size());

                        // Example: five hits give the count line, bullets for the first three
                        // names, a more bullet and then the too-many hint.
                        XeroxText xt = new XeroxText();
                        xt.append(
                                getMessage(deviceLocale, "account-search-ok", String.valueOf(accts.size())) + ":\n");
                        for (int i = 0; i < Math.min(3, accts.size()); ++i) {
                            xt.appendBulletItem(accts.get(i).getAccountFullName());
                        }
                        if (accts.size() > 3) {
                            xt.appendBulletItem(getMessage(deviceLocale, "more"));
                        }
                        xt.append(getMessage(deviceLocale, "account-search-too-many"));

                        return displayConfirmMessage(
                                session,
                                getMessage(deviceLocale, "multiple-accounts"),
                                "",
                                xt,
                                getSelectAccountAction(), // try again action
                                getRestartWorkflowAction()); // cancel/restart action
                    }
                }
            }
        }

        // Reached only after one of the three lookups has set acct; the personal choice returned
        // earlier. allowBack true lets the confirmation's No return to account selection.
        return displayDeviceAccessApproved(session, session.getUserName(), acct.getAccountId(), true);
    }

    /**
     * Retry goes back to the account prompt, and cancel restarts the whole login.
     */
    private ValidateAndContinueResponse displaySelectedAccountDisabled(ConvAuthSession session) {
        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        return displayConfirmMessage(
                session,
                getMessage(deviceLocale, "account-disabled-title"),
                "",
                new XeroxText(getMessage(deviceLocale, "account-disabled")),
                getSelectAccountAction(), // try again action
                getRestartWorkflowAction());
    }

    /**
     * Copies the auto-charged shared account from the options stored by
     * startAccountSelectionProcess into the session. It sets show-on-invoice when the account's
     * option is ALWAYS_INVOICE or USER_CHOICE_ON. Nothing happens when the options or the account
     * are missing. It runs only on the account-selection-app path, before the job account info is
     * set.
     */
    private void setSessionAutoSharedAcct(ConvAuthSession session) {
        AccountSelectionOptions selectionOptions = session.getAcctSelectionOptions();
        if (selectionOptions != null && selectionOptions.getAutoChargedSharedAccount() != null) {
            SharedAccount account = selectionOptions.getAutoChargedSharedAccount();
            if (account != null) {
                logger.debug("Using auto charge acct: {} for user: {}", account.getAccountFullName(),
                        session.getUserName());
                session.initSharedAccountId(account.getAccountId());

                AccountInvoiceOption invoiceOption = account.getInvoiceOption();
                session.setShowOnInvoice(
                        invoiceOption == AccountInvoiceOption.ALWAYS_INVOICE
                                || invoiceOption == AccountInvoiceOption.USER_CHOICE_ON);
            }
        }
    }

    /**
     * Runs after every successful authentication. It records the user and their selection options
     * in the session, then follows one of two paths. With an account selection app on the device,
     * access is granted at once, after an optional balance check. Otherwise the account is chosen
     * here: a prompt when selection is required, else the auto-charged shared account, else the
     * personal account, else an error screen.
     */
    private ValidateAndContinueResponse startAccountSelectionProcess(ConvAuthSession session, String userName)
            throws AbortException_Exception {
        session.setUserName(userName);

        AccountSelectionOptions acctSelOpts = extDeviceAPI.getUserAccountSelectionOptions(userName, session.getDeviceId());
        session.setAcctSelectionOptions(acctSelOpts);

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        // If we have an account selection app, then allow the user to login
        // straight away. Account selection and app status changes will be
        // managed by the app.
        if (xeroxConvAuthManager.isSupportsAccountSelectionByApp(session.getDeviceId())) {
            logger.debug("We have account selection app, allow access");
            setSessionAutoSharedAcct(session);

            // Called after setSessionAutoSharedAcct, so the session already holds the auto-charged
            // account, if there is one.
            xeroxConvAuthManager.setJobAccountInfoForUserFromCurrentSession(session.getDeviceId());

            // If the Account Selection app cannot set the limits, then check them here.
            if (!xeroxConvAuthManager.isSupportsJobLimits(session.getDeviceId())
                    && acctSelOpts.isChargeToFixedAccountOrPersonal()
                    && !xeroxConvAuthManager.hasSufficientBalanceToLogin(session.getDeviceId(),
                    session.getUserName(),
                    session.getSharedAccountId())) {
                String msg = getMessage(deviceLocale, "login-denied")
                        + " "
                        + getMessage(deviceLocale, "out-of-credit");
                return displayLoginFailure(session, msg);
            }
            // Grants access directly, skipping the approval summary and the held-jobs screens.
            ValidateAndContinueAction action = getEnableDeviceAction();
            return action.handle(session);
        }

        // else if we need to do account selection, do here
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("EIP 1.x device - account selection options: {}", acctSelOpts);
            }

            // if a selection is required, prompt user
            if (acctSelOpts.isAccountSelectionRequired()) {
                return displayAccountSelection(session, userName);
            } else if (acctSelOpts.getAutoChargedSharedAccount() != null) {
                logger.debug("Auto charge to shared account: {}", acctSelOpts.getAutoChargedSharedAccount().getAccountFullName());
                // allowBack is false because the user picked no account, so a confirmation's No
                // cannot lead to account selection.
                return displayDeviceAccessApproved(
                        session,
                        userName,
                        acctSelOpts.getAutoChargedSharedAccount().getAccountId(),
                        false);
            } else if (acctSelOpts.isPersonalAccountAllowed()) {
                return displayDeviceAccessApproved(session, userName, null, false);
            } else {
                // We shouldn't come here, since there *should* be a valid default.  But if there isn't, just
                // display an error.
                logger.warn("No valid account selection options for user: {}. {}", userName, acctSelOpts);
                return displayLoginFailure(
                        session,
                        getMessage(deviceLocale, "account-selection-error"));
            }
        }
    }

    /**
     * Final approval step. It denies login when the balance check fails. Otherwise it stores the
     * user and account, builds a summary (user, account, balance, released or waiting jobs) and
     * picks the next action: enable the device, or first show held jobs when some are waiting and
     * neither the skip config nor UI registration applies. With account confirmation on, the
     * summary is a confirm dialog; otherwise the action runs at once.
     */
    private ValidateAndContinueResponse displayDeviceAccessApproved(
            ConvAuthSession session, String username, Long sharedAccountId, boolean allowBack)
            throws AbortException_Exception {
        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

        // Checked before the session is changed, so a denied user leaves the session's user and
        // account as they were.
        if (!xeroxConvAuthManager.hasSufficientBalanceToLogin(session.getDeviceId(), username, sharedAccountId)) {
            String msg = getMessage(deviceLocale, "login-denied")
                    + " "
                    + getMessage(deviceLocale, "out-of-credit");
            return displayLoginFailure(session, msg);
        }
        session.setUserName(username);
        session.setSharedAccountId(sharedAccountId);

        XeroxText xt = new XeroxText();
        xt.append(getMessage(deviceLocale, "login-ok") + "\n\n");
        xt.append(getMessage(deviceLocale, "user-label") + ": " + session.getUserName() + "\n");

        if (sharedAccountId != null) {
            SharedAccount acct = extDeviceAPI.getSharedAccountById(sharedAccountId);
            xt.append(getMessage(deviceLocale, "account-label") + ": " + acct.getAccountFullName() + "\n");
        }

        AvailableCreditAndBalance creditAndBalance = extDeviceAPI.getAvailableCreditAndBalance(
                session.getDeviceId(),
                username,
                sharedAccountId);
        // A negative available credit is shown as unrestricted instead of as a balance figure.
        if (creditAndBalance.getAvailableCredit() < 0) {
            xt.append(
                    getMessage(deviceLocale, "balance-label")
                            + ": "
                            + "("
                            + getMessage(deviceLocale, "unrestricted")
                            + ")\n");
        } else {
            String balanceStr = extDeviceAPI.formatBalance(creditAndBalance.getBalance(), deviceLocale);

            // Replace any euro characters with EUR, as it can hang the screen.
            if (balanceStr.contains("\u20AC")) {
                logger.debug("Balance has euro sign (\u20AC) which can cause Xerox to hang.  Replacing with 'EUR'.");
                balanceStr = balanceStr.replace("\u20AC", "EUR ");
            }
            xt.append(getMessage(deviceLocale, "balance-label") + ": " + balanceStr + "\n");
        }

        ValidateAndContinueAction action;
        // Also appends the job line to xt, so it has to run before xt is placed in a dialog.
        int jobsWaiting = getJobsWaiting(session, xt);
        if (jobsWaiting > 0) {
            String skipVal = extDeviceAPI.getDeviceConfig(
                    session.getDeviceId(),
                    "ext-device.xerox.skip-held-jobs-screen");

            // Only a Y value, in any letter case, skips the held-jobs screen; any other value,
            // including a missing one, leaves the decision to UI registration support.
            if ("Y".equalsIgnoreCase(skipVal)) {
                logger.debug("Skip print release - user configured it");
                action = getEnableDeviceAction();
            } else if (xeroxConvAuthManager.isSupportsUIRegister(session.getDeviceId())) {
                logger.debug("Skip old print release workflow - UI supported");
                action = getEnableDeviceAction();
            } else {
                action = getConfirmJobReleaseAction();
            }
        } else {
            action = getEnableDeviceAction();
        }

        // With allowBack, No returns to account selection; without it, both buttons run the same
        // action.
        boolean accountConfirm = extDeviceAPI.isAccountConfirmationEnabled(session.getDeviceId());
        if (accountConfirm) {
            ValidateAndContinueAction noAction = action;
            if (allowBack) {
                noAction = getSelectAccountAction();
            }
            return displayConfirmMessage(session, getMessage(deviceLocale, "login-completed"), "", xt, action, noAction);
        } else {
            return action.handle(session);
        }
    }

    /**
     * Adds a jobs line to xt and returns the number of held jobs still waiting, or 0 when the
     * device lacks the RELEASE function. A non-negative auto-released count from login is reported
     * if above zero, and 0 is returned. A negative count triggers a held-job summary query, and
     * its job count becomes the result.
     */
    private int getJobsWaiting(ConvAuthSession session, XeroxText xt) {
        int jobsWaiting = 0;

        if (extDeviceAPI.getDeviceFunctions(session.getDeviceId()).contains(ExtDeviceFunction.RELEASE)) {
            Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());

            if (session.getAutoReleasedJobs() >= 0) {
                if (session.getAutoReleasedJobs() > 0) {
                    xt.append(getMessage(deviceLocale, "jobs-released") + ": " + session.getAutoReleasedJobs() + "\n");
                }
            } else {
                HeldPrintJobsSummary heldPrintJobsSummary = extDeviceReleaseAPI.getHeldPrintJobsSummary(
                        session.getDeviceId(),
                        session.getUserName());
                if (heldPrintJobsSummary.hasJobs()) {
                    jobsWaiting = heldPrintJobsSummary.getJobCount();
                    xt.append(getMessage(deviceLocale, "jobs-waiting") + ": " + jobsWaiting + "\n");
                }
            }
        }

        return jobsWaiting;
    }

    /**
     * Used as the next action when held jobs were counted. It re-reads the held jobs when it runs,
     * so an empty list simply enables the device. Otherwise it shows the count, up to two names
     * cut to 25 characters with their page counts, and a more bullet when there are more than two.
     * Yes releases all jobs and enables the device; No enables the device without releasing
     * anything.
     */
    private ValidateAndContinueAction getConfirmJobReleaseAction() {
        return session -> {
            List<HeldPrintJob> jobs = extDeviceReleaseAPI.getHeldPrintJobs(
                    session.getDeviceId(),
                    session.getUserName(), -1, -1);

            if (jobs.isEmpty()) {
                logger.debug("Actually no jobs to release, just let them in.");
                return enableDevice(session);
            }

            Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
            XeroxText xt = new XeroxText();
            xt.append(getMessage(deviceLocale, "jobs-awaiting-release", String.valueOf(jobs.size())) + ":\n");

            for (int i = 0; i < Math.min(jobs.size(), 2); i++) {
                HeldPrintJob job = jobs.get(i);
                xt.appendBulletItem(
                        StringUtils.abbreviate(job.getDocumentName(), 25) + " - " +
                                job.getTotalPages() + " " + getMessage(deviceLocale, "pages"));
            }

            if (jobs.size() > 2) {
                xt.appendBulletItem(getMessage(deviceLocale, "more"));
            }

            xt.append("\n\n" + getMessage(deviceLocale, "print-all-choice"));
            // A failed release still lets the user in: both buttons of the failure notice enable
            // the device, and NO_CREDIT adds the out-of-credit text.
            ValidateAndContinueAction releaseAllAction = s -> {
                // Release all jobs
                JobReleaseResponse response = extDeviceReleaseAPI.releaseAllHeldPrintJobs(s.getDeviceId(), s.getUserName());
                JobReleaseStatus status = response.status;

                if (status != JobReleaseStatus.SUCCESS) {
                    logger.debug("Jobs not released, status: {}", status);
                    XeroxText xt2 = new XeroxText();
                    xt2.append(getMessage(deviceLocale, "print-release-failure") + " ");
                    if (status == JobReleaseStatus.NO_CREDIT) {
                        xt2.append(getMessage(deviceLocale, "out-of-credit"));
                    }
                    xt2.append("\n\n" + getMessage(deviceLocale, "press-any-key"));

                    ValidateAndContinueAction enableAction = getEnableDeviceAction();
                    return displayConfirmMessage(
                            s,
                            getMessage(deviceLocale, "job-release-failure"),
                            "",
                            xt2,
                            enableAction,
                            enableAction);
                }
                return enableDevice(s);
            };
            return displayConfirmMessage(
                    session,
                    getMessage(deviceLocale, "held-jobs"),
                    "",
                    xt,
                    releaseAllAction,
                    getEnableDeviceAction());
        };
    }

    /**
     * Builds the access-allowed answer that ends the conversation. The user's email goes out when
     * the config is DEFAULT or Y. Password, auth server and auth type are sent only when the
     * session holds a password, which happens only after a username/password login. The login is
     * then registered and the state set to Completed.
     */
    private ValidateAndContinueResponse enableDevice(ConvAuthSession session) {
        String username = session.getUserName();
        Long sharedAccountId = session.getSharedAccountId();

        if (logger.isDebugEnabled()) {
            logger.debug("Allow access to device for user: {}. Account id: {}", username, sharedAccountId);
        }

        BasicUserDetails userDetails = extDeviceAPI.getBasicUserDetails(username);

        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        AccessAllowedType allowed = new AccessAllowedType();
        String sendEmail = extDeviceAPI.getDeviceConfig(
                session.getDeviceId(),
                "ext-device.xerox.send-users-email-address-to-device");

        if ("DEFAULT".equalsIgnoreCase(sendEmail) ||
                "Y".equalsIgnoreCase(sendEmail)) {

            allowed.setEmailAddress(userDetails.getEmailAddress());
        }

        // Setup auth prefix and set network user name
        String authUserPrefix = extDeviceAPI.getDeviceConfig(
                session.getDeviceId(),
                "ext-device.xerox.auth-user-prefix");

        // Example: the prefix corp_ with user user1 gives the network name corp_user1; surrounding
        // spaces in the config value are trimmed first.
        if (StringUtils.isNotBlank(authUserPrefix)) {
            authUserPrefix = StringUtils.trimToEmpty(authUserPrefix);
            logger.debug("Using auth-prefix: {}", authUserPrefix);
            allowed.setNetworkUserName(authUserPrefix + username);
        } else {
            allowed.setNetworkUserName(username);
        }

        // Send user password if we have it (not necessary for id/card)
        if (StringUtils.isNotBlank(session.getUserPassword())) {
            logger.debug("Sending user password");
            allowed.setNetworkPassword(session.getUserPassword());

            // Pass on auth server field if set
            String authServer = extDeviceAPI.getDeviceConfig(
                    session.getDeviceId(),
                    "ext-device.xerox.auth-server");

            if (StringUtils.isNotBlank(authServer)) {
                logger.debug("Sending auth server: {}", authServer);
                allowed.setAuthenticationServer(authServer);
            }

            // Pass on auth type if set
            String authType = extDeviceAPI.getDeviceConfig(
                    session.getDeviceId(),
                    "ext-device.xerox.auth-type");

            if (StringUtils.isNotBlank(authType)) {
                // Only the four listed names, matched exactly and with case, set a type; anything
                // else is logged and no type is sent.
                switch (authType) {
                    case "LDAP" -> allowed.setAuthenticationType(AuthenticationType.XE_LDAP);
                    case "KERBEROS" -> allowed.setAuthenticationType(AuthenticationType.XE_KERBEROS);
                    case "SMB" -> allowed.setAuthenticationType(AuthenticationType.XE_SMB);
                    case "NDS" -> allowed.setAuthenticationType(AuthenticationType.XE_NDS);
                    default -> logger.debug(
                        "Unknown authentication type: {}. Must be one of: LDAP, KERBEROS, SMB, NDS.",
                        authType);
                }
                if (allowed.getAuthenticationType() != null) {
                    logger.debug("Sending auth type: {}", allowed.getAuthenticationType().name());
                }
            }
        }

        allowed.setAcctUserID(username);
        // A null shared account means the personal account; otherwise the ID goes as text, so ID
        // 42 is sent as 42.
        allowed.setAcctAcctID(sharedAccountId == null ? "PERSONAL" : String.valueOf(sharedAccountId));

        resp.setAccessAllowed(allowed);

        // Registers the login with the session's remote address and user before the response is
        // returned.
        xeroxConvAuthManager.registerLogin(session.getDeviceId(), session.getRemoteAddr(), session.getUserName());

        return gotoNextState(session, LoginState.Completed, resp);
    }

    /**
     * Failure screen whose buttons both restart the workflow from a reset session.
     */
    private ValidateAndContinueResponse displayLoginFailure(ConvAuthSession session, String failureMessage) {
        ValidateAndContinueAction action = getRestartWorkflowAction();
        return displayLoginFailure(session, failureMessage, action);
    }

    /**
     * Failure screen whose retry re-runs card authentication with an empty PIN, which leads back
     * to the PIN prompt when a PIN is still required.
     */
    private ValidateAndContinueResponse displayCardPinFailure(ConvAuthSession session, String failureMessage) {
        return displayLoginFailure(session, failureMessage, this::handleSwipedCard);
    }

    /**
     * Failure screen whose retry shows the card association question again.
     */
    private ValidateAndContinueResponse displayCardAssociationFailure(ConvAuthSession session, String failureMessage) {
        return displayLoginFailure(session, failureMessage, this::handleCardAssoc);
    }

    /**
     * Appends the press-any-key line to the trimmed message and uses one action for both buttons,
     * so every answer continues the same way.
     */
    private ValidateAndContinueResponse displayLoginFailure(
            ConvAuthSession session, String failureMessage, ValidateAndContinueAction action) {

        Locale deviceLocale = xeroxConvAuthManager.getLocaleOverride(session.getDeviceId());
        String confirmMessage = StringUtils.trimToEmpty(failureMessage)
                + "\n\n"
                + getMessage(deviceLocale, "press-any-key");

        return displayConfirmMessage(
                session,
                getMessage(deviceLocale, "login-denied"),
                "",
                new XeroxText(confirmMessage),
                action,
                action);
    }

    /**
     * Fits a label to MAX_FIELD_LABEL_LENGTH. Example: User ID (7 characters) leaves 32, gains a
     * colon and then a space, and becomes User ID: followed by a space. A 38-character label gets
     * only the colon, reaching 39. A 39-character label is kept as it is, and a 45-character label
     * becomes its first 38 characters plus the ellipsis. Null, empty and whitespace-only labels
     * are returned unchanged; all others are trimmed first.
     */
    private String truncateFieldLabel(String fieldLabel) {
        String truncatedFieldLabel = fieldLabel;
        if (StringUtils.isNotBlank(truncatedFieldLabel)) {
            truncatedFieldLabel = truncatedFieldLabel.trim();

            int remainingSpace = MAX_FIELD_LABEL_LENGTH - truncatedFieldLabel.length();
            if (remainingSpace < 0) {
                truncatedFieldLabel =
                        truncatedFieldLabel.substring(0, MAX_FIELD_LABEL_LENGTH - 1) + HORIZONTAL_ELLIPSIS_CHAR;
            } else {
                // A label that already ends in a colon gets only the trailing space.
                if (remainingSpace > 0 && !truncatedFieldLabel.endsWith(Character.toString(TERMINATING_CHAR))) {
                    truncatedFieldLabel += TERMINATING_CHAR;
                    remainingSpace--;
                }

                if (remainingSpace > 0) {
                    truncatedFieldLabel += SPACER_CHAR;
                }
            }
        }

        return truncatedFieldLabel;
    }

    /**
     * Builds a text prompt, fits its label with truncateFieldLabel and moves the session to
     * nextState, whose handler receives the typed value on the next request.
     */
    private ValidateAndContinueResponse displayPrompt(
                                                      ConvAuthSession session, String title, String fieldId,
                                                      String fieldLabel, String shortMsg, boolean masked, LoginState nextState) {

        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        PromptType prompt = new PromptType();
        prompt.setFieldID(fieldId);
        prompt.setMaskInput(masked);
        prompt.setWindowTitle(title);
        prompt.setFieldName(truncateFieldLabel(fieldLabel));
        prompt.setShortMessage(shortMsg);

        resp.setPrompt(prompt);

        return gotoNextState(session, nextState, resp);
    }

    /**
     * Keypad version of displayPrompt. It takes no short message, so the title is reused as both
     * the short message and the text.
     */
    private ValidateAndContinueResponse displayNumericPrompt(
                                                             ConvAuthSession session, String title, String fieldId,
                                                             String fieldLabel, boolean masked, LoginState nextState) {

        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        NumericPromptType numericPrompt = new NumericPromptType();
        numericPrompt.setFieldID(fieldId);
        numericPrompt.setMaskInput(masked);
        numericPrompt.setWindowTitle(title);
        numericPrompt.setFieldName(truncateFieldLabel(fieldLabel));
        numericPrompt.setShortMessage(title);
        numericPrompt.setText(title);

        resp.setNumericPrompt(numericPrompt);

        return gotoNextState(session, nextState, resp);
    }

    /**
     * Shows a yes/no dialog and stores both continuations in the session; the next request arrives
     * in the Confirm state and handleConfirmMessage runs one of them. A null noAction makes both
     * buttons act the same, and a null yesAction throws at once.
     */
    private ValidateAndContinueResponse displayConfirmMessage(
                                                              ConvAuthSession session, String title, String shortMsg,
                                                              XeroxText text,
                                                              ValidateAndContinueAction yesAction,
                                                              ValidateAndContinueAction noAction) {

        Preconditions.checkNotNull(yesAction, "yesAction cannot be null");
        if (noAction == null) {
            noAction = yesAction;
        }

        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        ConfirmType confirm = new ConfirmType();
        confirm.setWindowTitle(title);
        confirm.setShortMessage(shortMsg);
        // XeroxText is converted to its string form here, after all bullets and lines have been
        // appended.
        confirm.setText(text.toString());
        confirm.setFieldID("confirm");
        resp.setConfirm(confirm);

        session.setConfirmYesAction(yesAction);
        session.setConfirmNoAction(noAction);

        return gotoNextState(session, LoginState.Confirm, resp);
    }

    /**
     * Runs the continuation saved by the latest displayConfirmMessage; that action builds the next
     * screen and sets the next state itself.
     */
    private ValidateAndContinueResponse handleConfirmMessage(ConvAuthSession session, String value)
            throws AbortException_Exception {
        // Only a "yes" value counts as the yes choice; anything else is treated as no
        boolean yesPressed = "yes".equalsIgnoreCase(value);

        if (yesPressed) {
            logger.debug("Yes pressed");
            return session.getConfirmYesAction().handle(session);
        } else {
            logger.debug("No pressed");
            return session.getConfirmNoAction().handle(session);
        }
    }

    /**
     * Every screen built by the workflow passes through here; the stored state decides which
     * handler validateAndContinue calls on the next request.
     */
    private ValidateAndContinueResponse gotoNextState(
                                                      ConvAuthSession session, LoginState nextState,
                                                      ValidateAndContinueResponse resp) {
        if (logger.isDebugEnabled()) {
            logger.debug("Next state: {}, response: {}", nextState.name(), toString(resp));
        }

        session.setLoginState(nextState);
        return resp;
    }

    /**
     * Shared cancel action: reset the session and start over.
     */
    private ValidateAndContinueAction getRestartWorkflowAction() {
        return this::restartWorkflow;
    }

    /**
     * Clears the session before showing the login choice, with auto guest login suppressed.
     */
    private ValidateAndContinueResponse restartWorkflow(ConvAuthSession session)
            throws AbortException_Exception {
        session.reset();
        return redisplayLoginChoice(session);
    }

    /**
     * Account selection for the session's stored user, rebuilt each time the action runs.
     */
    private ValidateAndContinueAction getSelectAccountAction() {
        return s -> displayAccountSelection(s, s.getUserName());
    }

    private ValidateAndContinueAction getEnableDeviceAction() {
        return this::enableDevice;
    }

    /**
     * Test-screen server used when the gui-test property is set. The first request, which has no
     * testnumber field, gets a prompt for a test number, and the reply selects a screen: 1 a
     * confirm with bullets, 2 a text prompt, 3 access allowed, 4 access allowed plus a delayed
     * forced logout, 5 an abort, 6 accented text. Any other number or non-numeric input shows the
     * prompt again. The session's login state is never changed here.
     */
    private ValidateAndContinueResponse guiTesting(ConvAuthSession session, String fieldID, String value)
            throws AbortException_Exception {
        final String POUND = " Pound (£) ";
        final String EURO = " Euro (€) ";
        final String SPANISH = " ES (Español está) ";
        final String GERMAN = " DE (für größten) ";
        final String FRENCH = " FR (spécifiques) ";
        final String PORTUGUESE = " PT (solução) ";

        int mode = 0;

        // Only a reply to the test-number prompt is parsed; every other request falls to mode 0
        // and gets that prompt.
        if ("testnumber".equals(fieldID)) {
            try {
                mode = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                logger.debug("Not a valid test number");
                mode = 0;
            }
        }

        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();

        switch (mode) {
            case 1: {
                ConfirmType confirm = new ConfirmType();

                confirm.setWindowTitle("The window title goes here.");

                XeroxText xt = new XeroxText("Lorem ipsum dolor sit amet, consectetur adipiscing elit.\n\n");
                xt.appendBulletItem("this is a short bullet");
                xt.appendBulletItem("this has \"quotes\", ok");
                xt.appendBulletItem("this is a long long long long long long long long long long long bullet.");
                xt.append("And some more text below!!!");

                confirm.setText(xt.toString());

                confirm.setFieldID("username");
                confirm.setShortMessage("a short message here");

                resp.setConfirm(confirm);

                break;
            }
            case 2: {
                PromptType prompt = new PromptType();

                prompt.setWindowTitle("The window title");
                prompt.setFieldName("Username Field");
                prompt.setFieldID("username");
                prompt.setMaskInput(false);
                prompt.setShortMessage("You should enter your username");

                resp.setPrompt(prompt);
                break;
            }

            case 3: {
                AccessAllowedType allowed = new AccessAllowedType();

                allowed.setAcctUserID("testuser");
                allowed.setEmailAddress("testuser@mail.example");
                allowed.setNetworkUserName("testuser");
                allowed.setAcctUserID("testuser");
                allowed.setAcctAcctID("PERSONAL");

                resp.setAccessAllowed(allowed);
                break;
            }

            case 4: {
                // this is the success case
                AccessAllowedType allowed = new AccessAllowedType();

                allowed.setAcctUserID("testuser");
                allowed.setEmailAddress("testuser@mail.example");
                allowed.setNetworkUserName("testuser");
                allowed.setAcctUserID("testuser");
                allowed.setAcctAcctID("PERSONAL");

                resp.setAccessAllowed(allowed);

                // start another thread that will wait 15 seconds, and then call
                // force logout on the session

                final long forceLogoutDelayTimeInS = 15;
                final boolean forceLogoutAllowJobsToComplete = true;

                // The background thread waits, then calls the device back through
                // ConvAuthSoapOutbound to force a logout of this session with a message and
                // residual text; any failure is only logged.
                Threads.start(
                        "delayed force logout thread: " + session.getSessionId(),
                        () -> {
                            logger.debug("Wait 15 s for forced logout ....");
                            Uninterruptibles.sleepUninterruptibly(15, TimeUnit.SECONDS);
                            logger.debug("Finished waiting for forced logout");

                            logger.debug("Forcing logout now....");

                            ConvAuthSoapOutbound outbound = new ConvAuthSoapOutbound(session.getRemoteAddr());
                            try {
                                XeroxText msg = new XeroxText("Message to User! "
                                        + "Message to User! "
                                        + "Message to User! "
                                        + "Message to User! "
                                        + "Message to User! "
                                        + "Message to User! "
                                        + "Message to User!\n\n");
                                msg.appendBulletItem("this is a bullet");
                                msg.appendBulletItem("and another bullet");
                                msg.append("and some more text here.");

                                XeroxText resText = new XeroxText("Residual Text! "
                                        + "Residual Text! "
                                        + "Residual Text! "
                                        + "Residual Text! "
                                        + "Residual Text!\n\n");
                                resText.appendBulletItem("res .. this is a bullet");
                                resText.appendBulletItem("res .. and another bullet");
                                resText.append("res .. and some more text here.");

                                outbound.forceLogout(
                                        session.getSessionId(),
                                        "The logged reason",
                                        msg.toString(),
                                        resText.toString(),
                                        forceLogoutAllowJobsToComplete);
                                logger.debug("Forcing logout complete.");
                            } catch (Exception e) {
                                logger.error("Failed to force logout: {}", e.getMessage(), e);
                            }
                        });

                break;
            }

            // failed login: abort the session
            case 5: {
                AbortException abortException = new AbortException();

                abortException.setLoggedReason("Bah, the login failed!");

                // user should see try again message
                abortException.setResidualText(
                        "Login failed, try again");

                // Thrown without closing the session through the manager, unlike
                // createAbortException.
                throw new AbortException_Exception("Failed login", abortException);
            }
            // Puts accented and currency characters into the title, the body, a bullet and the
            // short message of one confirm screen.
            case 6: {
                // test unicode
                ConfirmType confirm = new ConfirmType();

                StringBuilder sb = new StringBuilder();
                sb.append(POUND);
                sb.append(SPANISH);
                sb.append(GERMAN);

                confirm.setWindowTitle(sb.toString());

                sb = new StringBuilder();
                sb.append(POUND);
                sb.append(EURO);
                sb.append(SPANISH);
                sb.append(FRENCH);
                sb.append(GERMAN);
                sb.append(PORTUGUESE);
                sb.append("\n\n");

                XeroxText xt = new XeroxText(sb.toString());
                xt.appendBulletItem(SPANISH);

                confirm.setText(xt.toString());

                sb = new StringBuilder();
                sb.append("Short Msg ");
                sb.append(GERMAN);
                sb.append(FRENCH);
                sb.append(SPANISH);
                confirm.setShortMessage(sb.toString());

                confirm.setFieldID("xxxxx");

                resp.setConfirm(confirm);
                break;
            }
            default: {
                PromptType prompt = new PromptType();

                prompt.setWindowTitle("Enter the test number");
                prompt.setFieldName("Test number");
                prompt.setFieldID("testnumber");
                prompt.setMaskInput(false);
                prompt.setShortMessage("");

                resp.setPrompt(prompt);
                break;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("validateAndContinue resp: {}", toString(resp));
        }

        return resp;
    }

    /**
     * Looks up a key in this class's message bundle for the device locale and fills in any args.
     */
    private static String getMessage(Locale locale, String key, String... args) {
        return Messages.getString(WorkflowController.class, locale, key, args);
    }

    /**
     * Debug rendering of a response that includes only the parts that are set, each through its
     * own overload below.
     */
    private String toString(ValidateAndContinueResponse resp) {
        if (resp == null) {
            return "null";
        }

        ToStringBuilder sb = ObjectUtils.createToStringBuilder(resp);

        if (resp.getAccessAllowed() != null) {
            sb.append("accessAllowed", toString(resp.getAccessAllowed()));
        }
        if (resp.getPrompt() != null) {
            sb.append("prompt", toString(resp.getPrompt()));
        }
        if (resp.getNumericPrompt() != null) {
            sb.append("numericPrompt", toString(resp.getNumericPrompt()));
        }
        if (resp.getConfirm() != null) {
            sb.append("confirm", toString(resp.getConfirm()));
        }
        return sb.toString();
    }

    private String toString(ConfirmType obj) {
        if (obj == null) {
            return "null";
        }

        ToStringBuilder sb = ObjectUtils.createToStringBuilder(obj);
        sb.append("fieldID", obj.getFieldID());
        sb.append("title", obj.getWindowTitle());
        sb.append("msg", obj.getShortMessage());
        sb.append("text", obj.getText());

        return sb.toString();
    }

    private String toString(PromptType obj) {
        if (obj == null) {
            return "null";
        }

        ToStringBuilder sb = ObjectUtils.createToStringBuilder(obj);
        sb.append("fieldID", obj.getFieldID());
        sb.append("title", obj.getWindowTitle());
        sb.append("msg", obj.getShortMessage());
        sb.append("defaultValue", obj.getDefaultValue());
        sb.append("fieldName", obj.getFieldName());
        sb.append("masked", obj.isMaskInput());

        return sb.toString();
    }

    private String toString(NumericPromptType obj) {
        if (obj == null) {
            return "null";
        }

        ToStringBuilder sb = ObjectUtils.createToStringBuilder(obj);
        sb.append("fieldID", obj.getFieldID());
        sb.append("title", obj.getWindowTitle());
        sb.append("msg", obj.getShortMessage());
        sb.append("defaultValue", obj.getDefaultValue());
        sb.append("fieldName", obj.getFieldName());
        sb.append("masked", obj.isMaskInput());
        sb.append("text", obj.getText());

        return sb.toString();
    }

    /**
     * Includes only the network user name, the email and the two accounting IDs.
     */
    private String toString(AccessAllowedType obj) {
        if (obj == null) {
            return "null";
        }

        ToStringBuilder sb = ObjectUtils.createToStringBuilder(obj);
        sb.append("networkUserName", obj.getNetworkUserName());
        sb.append("email", obj.getEmailAddress());
        sb.append("acctUserID", obj.getAcctUserID());
        sb.append("acctAcctID", obj.getAcctAcctID());

        return sb.toString();
    }

    /**
     * True only when the config value is Y, in any letter case; a missing value gives false,
     * because equalsIgnoreCase(null) is false.
     */
    private Boolean getBooleanDeviceConfig(long deviceId, String configKey) {
        return "Y".equalsIgnoreCase(
                extDeviceAPI.getDeviceConfig(deviceId, configKey));
    }

    /**
     * Closes the session before building the fault, so callers throw the result and make no
     * further use of the session. The residual text is what the user is left to read, and the
     * logged reason is the second string.
     */
    private AbortException_Exception createAbortException(
            ConvAuthSession session, String message, String loggedReason) {

        xeroxConvAuthManager.closeSession(session.getSessionId(), session.getRemoteAddr());

        AbortException abortException = new AbortException();
        abortException.setLoggedReason(loggedReason);
        abortException.setResidualText(message);

        return new AbortException_Exception(message, abortException);
    }
}
