/*
 * Runs a step-by-step device login conversation. Each validateAndContinue call reads the session's
 * LoginState, handles the value the device sent for the last field shown, and returns one of three
 * replies: a text prompt, a yes/no confirm screen, or an access-allowed grant. Every screen is
 * built through gotoNextState, which stores the next state in the session, so the following
 * request reaches the handler for the field just displayed. Confirm screens also store yes and no
 * callbacks in the session, and handleConfirmMessage later runs the one that matches the answer.
 * Card, ID, username and auto-login all lead through startAccountSelectionProcess and usually
 * displayDeviceAccessApproved to enableDevice, which builds the grant and registers the login with
 * the manager.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.BasicUserDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ReleaseEventStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.UserPasswordAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession.LoginState;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.xerox.webservices.office.smart_auth._1.AbortException;
import com.xerox.webservices.office.smart_auth._1.AbortException_Exception;
import com.xerox.webservices.office.smart_auth._1.AccessAllowedType;
import com.xerox.webservices.office.smart_auth._1.AuthenticationType;
import com.xerox.webservices.office.smart_auth._1.CannotAbortStartedJobsException_Exception;
import com.xerox.webservices.office.smart_auth._1.ConfirmType;
import com.xerox.webservices.office.smart_auth._1.NoSuchSessionException_Exception;
import com.xerox.webservices.office.smart_auth._1.PromptType;
import com.xerox.webservices.office.smart_auth._1.UnrecognizedFieldException_Exception;
import com.xerox.webservices.office.smart_auth._1.ValidateAndContinueRequest;
import com.xerox.webservices.office.smart_auth._1.ValidateAndContinueResponse;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-login data of its own; everything that must survive between requests (state,
 * entered values, pending confirm actions) lives in the ConvAuthSession passed to each call.
 */
public class WorkflowController {
    private final static Log logger = LogFactory.getLog(WorkflowController.class);
    
    /**
     * Used twice per login: displayDeviceAccessApproved asks it whether the balance allows login,
     * and enableDevice registers the finished login with it.
     */
    private XeroxConvAuthManager _xeroxConvAuthManager;
    /**
     * Source of all user, card, account, held-job and per-device configuration lookups; it must be
     * injected through setExtDeviceAPI before the first request.
     */
    private ExtDeviceIntegrationAPI _extDeviceAPI;
    
    /**
     * Entry point for every device request. The handler is chosen only by the session's stored
     * state, and req.getLastFieldID() is ignored outside GUI testing. A state constant with no
     * case falls out of the switch and ends in a ServiceException.
     */
    public ValidateAndContinueResponse validateAndContinue(final ConvAuthSession session, final String remoteAddr, final ValidateAndContinueRequest req) throws AbortException_Exception, NoSuchSessionException_Exception, UnrecognizedFieldException_Exception {
        // The property only has to be present; any value, even an empty one, switches every
        // request to the test screens and leaves the session state untouched.
        if (System.getProperty("papercut.xerox-secure-access.gui-test") != null) {
            return guiTesting(session, req.getLastFieldID(), req.getLastFieldValue());
        }
        
        // A new session starts in New; every later state was stored by gotoNextState while
        // building the previous reply.
        LoginState state = session.getLoginState();
        switch (state) {
            case New:
                // The request's field values are not read here; the first screen depends only on
                // the session's authentication options.
                return displayLoginChoice(session);
            case CardSwiped:
                // The card number is already on the session in this state, so no field value is
                // needed.
                return handleSwipedCard(session);
            case CardPINEntry:
                return handleCardPINEntry(session, req.getLastFieldValue());
            case CardAssocUsername:
                return handleCardAssocUsername(session, req.getLastFieldValue());
            case CardAssocPassword:
                return handleCardAssocPassword(session, req.getLastFieldValue());
            case UserIDEntry:
                return handleUserIDEntry(session, req.getLastFieldValue());
            case UserPasswordEntry:
                return handleUserPasswordOrPIN(session, req.getLastFieldValue());
            case NewPinEntry:
                return handleEnterNewPIN(session, req.getLastFieldValue());
            case ConfirmPinEntry:
                return handleConfirmNewPIN(session, req.getLastFieldValue());
            case SelectAccount:
                return handleAccountSelection(session, req.getLastFieldValue());
            case Confirm:
                return handleConfirmMessage(session, req.getLastFieldValue());
            // Completed should not be seen again. If it is, the grant is rebuilt from the user and
            // account stored on the session, and the login is registered once more.
            case Completed:
                logger.warn("Unexpected Xerox Conv auth state. Session: " + session);
                return enableDevice(session);
        }
        
        // Reached only for a LoginState constant that has no case above; a null state would
        // already have failed at the switch.
        logger.error("Unhandled device login state: " + state.name() + ", for session: " + session);
        throw new ServiceException("Unhandled login state: " + state.name());
        
    }

    /**
     * Chooses the first screen. Auto-login skips all entry and goes straight to account handling
     * with the configured name. Card-only mode shows a swipe instruction screen. Every other mix
     * of options shows the ID/username prompt. restartWorkflow also comes back here after a
     * failure.
     */
    private ValidateAndContinueResponse displayLoginChoice(final ConvAuthSession session) {
        final AuthenticationOptions authOpts = session.getAuthOptions();
        if (authOpts.isEnableAutoLogin()) {
            return startAccountSelectionProcess(session, authOpts.getAutoLoginUserName());
        }
        if (authOpts.isAllowLoginByCard() && (!authOpts.isAllowLoginById()) && (!authOpts.isAllowLoginByUsernamePassword())) {
            // Both buttons run the same action. If no card has been swiped yet, handleCardPINEntry
            // sees a blank card number and restarts, so the swipe screen simply reappears.
            final ValidateAndContinueAction action = new ValidateAndContinueAction() {
                public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                    return handleSwipedCard(session);
                }
            };
            XeroxText xt = new XeroxText(getMessage("swipe-card-instructions"));
            return displayConfirmMessage(session, getMessage("swipe-card"), "", xt, action, action);
        }
        return displayUserIDEntry(session);
    }
    
    /**
     * The first card attempt uses an empty PIN, so the server's reply decides whether a PIN
     * prompt, a new-PIN prompt or an association offer follows.
     */
    private ValidateAndContinueResponse handleSwipedCard(final ConvAuthSession session) {
        if (logger.isDebugEnabled()) logger.debug("Handling card swipe: " + session.getSwipedCardNumber());
        return handleCardPINEntry(session, "");
    }

    /**
     * Authenticates the swiped card with the given PIN. The reply status is either a
     * GeneralAuthStatus or a CardIDAuthStatus, and each type is switched separately. PIN_REQUIRED
     * shows a masked prompt whose answer comes back into this method through the CardPINEntry
     * state. Any status that matches no case, including an unknown status type, ends on the login
     * failure screen with the status description.
     */
    private ValidateAndContinueResponse handleCardPINEntry(final ConvAuthSession session, String pin) {
        // A blank card number means there is nothing to authenticate, so the conversation starts
        // over rather than calling the API.
        if (StringUtils.isBlank(session.getSwipedCardNumber())) {
            return restartWorkflow(session);
        }
        final CardIDAuthResponse r = _extDeviceAPI.authenticateUserWithCard(session.getDeviceId(), session.getSwipedCardNumber(), pin);
        if (r.getStatus() instanceof GeneralAuthStatus) {
            switch ((GeneralAuthStatus) r.getStatus()) {
                case SUCCESS:
                    // This count decides later whether the approval screen reports jobs already
                    // released or counts held jobs.
                    session.setAutoReleasedJobs(r.getAutoReleasedJobs());
                    return startAccountSelectionProcess(session, r.getUserName());

                default:
                    return displayLoginFailure(session, r.getStatus().getDescription());
            }
        }
        else if (r.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
            switch ((CardIDAuthResponse.CardIDAuthStatus) r.getStatus()) {
                case NEW_PIN_REQUIRED:
                    return displayEnterNewPIN(session);
                case PIN_REQUIRED:
                    return displayPrompt(session, getMessage("pin-field-title"), "pin", getMessage("pin-field"), "", true, LoginState.CardPINEntry);
                case UNKNOWN_CARD_REQUEST_ASSOCIATION:
                    // Yes starts the association by asking for a username (unmasked), and No
                    // restarts the whole login.
                    final ValidateAndContinueAction a = new ValidateAndContinueAction() {
                        public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                            return displayPrompt(session, getMessage("card-association-title") + " - " + getMessage("username-label"), "username", getMessage("username-label"), "", false, LoginState.CardAssocUsername);
                        }
                    };
                    XeroxText assocQu = new XeroxText(getMessage("card-association-instructions"));
                    return displayConfirmMessage(session, getMessage("card-association-title"), "", assocQu, a, getRestartWorkflowAction());
                default:
                    return displayLoginFailure(session, r.getStatus().getDescription());
            }
        }
        return displayLoginFailure(session, r.getStatus().getDescription());
    }

    /**
     * Only stores the username; the association call needs the password from the next request as
     * well.
     */
    private ValidateAndContinueResponse handleCardAssocUsername(final ConvAuthSession session, final String userName) {
        session.setEnteredCardAssocUsername(userName);
        return displayPrompt(session, getMessage("card-association-title") + " - " + getMessage("password-label"), "password", getMessage("password-label"), "", true, LoginState.CardAssocPassword);
    }

    private ValidateAndContinueResponse handleCardAssocPassword(final ConvAuthSession session, final String password) {
        // Pairs the swiped card with the username from the previous step and the password just
        // entered. The result is a plain GeneralAuthStatus, so only SUCCESS counts.
        GeneralAuthStatus r = _extDeviceAPI.associateCardNoWithUserWithUsernamePassword(session.getDeviceId(), session.getEnteredCardAssocUsername(), password, session.getSwipedCardNumber());
        if (r == GeneralAuthStatus.SUCCESS) {
            // After association the card is authenticated again with an empty PIN, so the normal
            // card path (PIN prompt, new PIN or success) follows the confirm screen.
            final ValidateAndContinueAction action = new ValidateAndContinueAction() {
                public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                    return handleCardPINEntry(session, "");
                }
            };
            XeroxText xt = new XeroxText(getMessage("card-association-ok"));
            return displayConfirmMessage(session, getMessage("card-association-ok-title"), "", xt, action, getRestartWorkflowAction());
        }
        return displayLoginFailure(session, getMessage("card-association-failure") + " " + r.getDescription());
    }
    
    /**
     * The field label follows the enabled modes. When both ID and username are allowed, the
     * combined label is shown unmasked. When only ID is allowed, masking follows isMaskIdNumber.
     * In all other cases the username label is shown unmasked.
     */
    private ValidateAndContinueResponse displayUserIDEntry(final ConvAuthSession session) {
        final AuthenticationOptions authOpts = session.getAuthOptions();
        String fieldLabel;
        boolean mask = false;
        if (authOpts.isAllowLoginByUsernamePassword() && authOpts.isAllowLoginById())
            fieldLabel = getMessage("username-id-label");
        else if (authOpts.isAllowLoginById()) {
            mask = authOpts.isMaskIdNumber();
            fieldLabel = getMessage("id-label");
        }
        else
            fieldLabel = getMessage("username-label");
        
        return displayPrompt(session, getMessage("login-instructions") + " - " + fieldLabel, "userid", fieldLabel, "", mask, LoginState.UserIDEntry);
    }
    
    /**
     * Stores the entered ID or username and asks for the secret. Blank input just repeats the
     * entry prompt. In ID-only mode without PINs there is nothing to ask, so authentication runs
     * at once with an empty PIN.
     */
    private ValidateAndContinueResponse handleUserIDEntry(final ConvAuthSession session, final String enteredUserID) {
        if (StringUtils.isBlank(enteredUserID))
            return displayUserIDEntry(session);
        
        session.setEnteredUserId(enteredUserID);
        
        String fieldLabel;
        final AuthenticationOptions authOpts = session.getAuthOptions();
        // Handle the case where the user is logging in with an ID # with no PIN.
        if (authOpts.isAllowLoginById() && (!authOpts.isAllowLoginByUsernamePassword()) && (!authOpts.isPinRequiredForId())) {
            return handleUserPasswordOrPIN(session, "");
        }

        // Check if the user is using a PIN for ID numbers
        if (authOpts.isAllowLoginById() && authOpts.isPinRequiredForId()) {
            // Ask for a new PIN first if the ID has none set yet
            final CardIDAuthResponse r = _extDeviceAPI.authenticateUserWithIDNoLogging(session.getDeviceId(), enteredUserID, "");
            // Any other probe status is ignored here; the real authentication happens after the
            // PIN or password is entered.
            if (r.getStatus() == CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED)
                return displayEnterNewPIN(session);
        }

        // The label mirrors displayUserIDEntry: combined when both modes are on, PIN for ID-only,
        // password otherwise. The input is always masked.
        if (authOpts.isAllowLoginByUsernamePassword() && authOpts.isAllowLoginById())
            fieldLabel = getMessage("password-or-pin-label");
        else if (authOpts.isAllowLoginById())
            fieldLabel = getMessage("pin-field");
        else
            fieldLabel = getMessage("password-label");
        
        return displayPrompt(session, getMessage("login-instructions") + " - " + fieldLabel, "password", fieldLabel, "", true, LoginState.UserPasswordEntry);
    }
    
    /**
     * Authenticates by ID when ID login is allowed and getUserWithIdentityNo finds a user for the
     * entered value. Otherwise it authenticates by username and password. Both paths send a
     * success to account handling. Only the ID path can lead to a new-PIN prompt. A failure on
     * either path shows the failure screen, and on the password path it includes the API's error
     * text.
     */
    private ValidateAndContinueResponse handleUserPasswordOrPIN(final ConvAuthSession session, final String passOrPIN) {
        final AuthenticationOptions authOpts = session.getAuthOptions();
        final AuthStatus status;
        // First check if user is using ID no. If so then authenticate by ID.
        if (authOpts.isAllowLoginById() && (_extDeviceAPI.getUserWithIdentityNo(session.getEnteredUserId()) != null)) {
            final CardIDAuthResponse ar = _extDeviceAPI.authenticateUserWithID(session.getDeviceId(), session.getEnteredUserId(), passOrPIN);
            status = ar.getStatus();
            if (status == GeneralAuthStatus.SUCCESS) {
                session.setAutoReleasedJobs(ar.getAutoReleasedJobs());
                return startAccountSelectionProcess(session, ar.getUserName());
            }
            if (logger.isDebugEnabled()) logger.debug("Response: " + ar);
            if (status == CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED)
                return displayEnterNewPIN(session);
            
            return displayLoginFailure(session, status.getDescription());
        }
        // Else, default to username/password based login
        final UserPasswordAuthResponse ar = _extDeviceAPI.authenticateUserWithPassword(session.getDeviceId(), session.getEnteredUserId(), passOrPIN);
        if (ar.isSuccess()) {
            // The logged in username may be different to their entered ID if they are a domain user and 
            // using a short username to log in with.
            session.setAutoReleasedJobs(ar.getAutoReleasedJobs());
            // Only the password path stores the secret. enableDevice forwards network credentials
            // only when this value is non-blank, so ID and card logins never send one.
            session.setUserPassword(passOrPIN);
            return startAccountSelectionProcess(session, ar.getRealUserName());
        }
        else
            return displayLoginFailure(session, getMessage("login-failure") + " - " + ar.getError());
    }

    private ValidateAndContinueResponse displayEnterNewPIN(final ConvAuthSession session) {
        return displayPrompt(session, getMessage("new-pin-title"), "newpin", getMessage("new-pin-label"), "", true, LoginState.NewPinEntry);
    }

    /**
     * The trimmed PIN must be at least four ASCII digits. "1234" and "004321" pass, while "123"
     * and "12a4" fail. On failure, Yes goes back to the new-PIN prompt and No restarts the login.
     */
    private ValidateAndContinueResponse handleEnterNewPIN(final ConvAuthSession session, String newPIN) {
        newPIN = StringUtils.trimToEmpty(newPIN);
        if (!newPIN.matches("[\\d]{4,}")) {
            return displayConfirmMessage(session, getMessage("pin-failure-title"), "", new XeroxText(getMessage("pin-failure")), getEnterNewPINAction(), getRestartWorkflowAction());
        }
        // Held on the session until the confirmation request arrives, since each entry comes in a
        // separate call.
        session.setEnteredNewPIN(newPIN);
        return displayPrompt(session, getMessage("confirm-pin"), "confirmpin", getMessage("confirm-pin"), "", true, LoginState.ConfirmPinEntry);
    }

    /**
     * Checks the confirmation against the stored PIN and then saves the PIN. If a card number is
     * on the session, the card's PIN is reset; otherwise the PIN of the entered ID is reset. On
     * success the user is logged in at once with the new PIN through the same handler that asked
     * for it.
     */
    private ValidateAndContinueResponse handleConfirmNewPIN(final ConvAuthSession session, String confirmPIN) {
        confirmPIN = StringUtils.trimToEmpty(confirmPIN);
        if (!session.getEnteredNewPIN().equals(confirmPIN)) {
            return displayConfirmMessage(session, getMessage("confirm-pin-failure-title"), "", new XeroxText(getMessage("confirm-pin-failure")), getEnterNewPINAction(), getRestartWorkflowAction());
        }
        final ExtDeviceIntegrationAPI.SetPINResponse spr;
        if (StringUtils.isNotBlank(session.getSwipedCardNumber()))
            spr = _extDeviceAPI.resetUserCardPin(session.getDeviceId(), session.getSwipedCardNumber(), session.getEnteredNewPIN());
        else
            spr = _extDeviceAPI.resetUserIDPin(session.getEnteredUserId(), session.getEnteredNewPIN());
        if (spr.isSuccess())
            return StringUtils.isNotBlank(session.getSwipedCardNumber()) ? handleCardPINEntry(session, session.getEnteredNewPIN()) : handleUserPasswordOrPIN(session, session.getEnteredNewPIN());
            
        // The API's error text is passed as a message argument. Yes retries PIN entry and No
        // restarts.
        return displayConfirmMessage(session, getMessage("new-pin-failure-title"), "", new XeroxText(getMessage("new-pin-failure", spr.getErrorMessage())), getEnterNewPINAction(), getRestartWorkflowAction());
    }

    private ValidateAndContinueAction getEnterNewPINAction() {
        return new ValidateAndContinueAction() {
            public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                return displayEnterNewPIN(session);
            }
        };
    }

    

    /**
     * Builds the account prompt. A list option takes priority over an account code when both are
     * enabled. If personal charging is allowed, its instructions go into the short message,
     * because handleAccountSelection treats blank input or "0" as choosing the personal account.
     * With neither shared option the user sees a login error.
     */
    private ValidateAndContinueResponse displayAccountSelection(final ConvAuthSession session, final String userName) {
        final AccountSelectionOptions acctSelOpts = _extDeviceAPI.getUserAccountSelectionOptions(userName);
        String title, fieldLabel;
        if (acctSelOpts.isChargeSharedAccountFromList()) {
            title = getMessage("account-field-title");
            fieldLabel = getMessage("account-field");
        }
        else if (acctSelOpts.isChargeSharedAccountWithCode()) {
            title = getMessage("account-code-field-title");
            fieldLabel = getMessage("account-code-field");
        }
        else {
            logger.error("Unexpected login state. " + acctSelOpts);
            return displayLoginFailure(session, getMessage("login-error"));
        }
        String shortMessage = "";
        if (acctSelOpts.isChargePersonal())
            shortMessage += getMessage("personal-account-instructions");
        
        return displayPrompt(session, title, "accountcode", fieldLabel, shortMessage, false, LoginState.SelectAccount);
    }
    
    /**
     * Resolves the typed account in this order: personal (blank or "0", when allowed), then
     * required input, an exact full code, an exact full name, and finally a name search. Every
     * found account must be enabled. A disabled or unmatched account leads to a screen where Yes
     * goes back to the account prompt and No restarts.
     */
    private ValidateAndContinueResponse handleAccountSelection(final ConvAuthSession session, final String accountInput) {
        // The options are fetched again here rather than read from the copy stored on the session
        // in startAccountSelectionProcess.
        final AccountSelectionOptions acctSelOpts = _extDeviceAPI.getUserAccountSelectionOptions(session.getUserName());
        if (acctSelOpts.isChargePersonal() && ((StringUtils.isBlank(accountInput) || "0".equals(accountInput)))) {
            logger.debug("User selected personal account.");
            return displayDeviceAccessApproved(session, session.getUserName(), null);
        }
        
        if (StringUtils.isBlank(accountInput))
            return displayConfirmMessage(session, getMessage("input-required") , "", new XeroxText(getMessage("account-pin-instructions")), getSelectAccountAction(), getRestartWorkflowAction());
        
        SharedAccount acct;
        acct = _extDeviceAPI.getSharedAccountByFullCode(session.getUserName(), accountInput);
        if (acct == null) {
            acct = _extDeviceAPI.getUserSharedAccountsByFullName(session.getUserName(), accountInput);
            if (acct != null) {
                if (!acct.isEnabled())
                    return displaySelectedAccountDisabled(session);
            }
            else {
                // Falls back to a search by name, then prunes the results in place through the
                // iterator so that indices and size below reflect only usable matches.
                List<SharedAccount> accts = _extDeviceAPI.searchUserSharedAccountsByName(session.getUserName(), false, accountInput, false, 0, 10);
                for (Iterator<SharedAccount> it = accts.iterator(); it.hasNext(); ) {
                    SharedAccount a = it.next();
                    if (!a.isEnabled()) {
                        logger.debug("Remove disabled: " + a);
                        it.remove();
                        continue;
                    }
                    // Filter out the ones that don't actually contain the search term
                    if (!a.getAccountFullName().toLowerCase().contains(accountInput.toLowerCase())) {
                        logger.debug("Removing non-match: " + a);
                        it.remove();
                    }
                }
                // One surviving match is taken as the user's choice without asking again.
                if (accts.size() == 1) {
                    acct = accts.get(0);
                    if (!acct.isEnabled())
                        return displaySelectedAccountDisabled(session);
                }
                else if (accts.size() == 0)
                    return displayConfirmMessage(session, getMessage("account-search-failure-title"), "", new XeroxText(getMessage("account-search-failure")), getSelectAccountAction(), getRestartWorkflowAction());
                else {
                    // Shows at most three names. For example, five matches give three bullets plus
                    // a "more" bullet, followed by the request to narrow the search.
                    logger.debug("Multiple matches: " + accts.size());
                    XeroxText xt = new XeroxText();
                    xt.append(getMessage("account-search-ok", String.valueOf(accts.size())) + ":\n");
                    for (int i = 0; i < Math.min(3, accts.size()); i++) {
                        xt.appendBulletItem(accts.get(i).getAccountFullName());
                    }
                    if (accts.size() > 3)
                        xt.appendBulletItem(getMessage("more"));
                    xt.append(getMessage("account-search-too-many"));
                    return displayConfirmMessage(session, getMessage("multiple-accounts"), "", xt, getSelectAccountAction(), getRestartWorkflowAction());
                }
            }
        }
        else {
            if (!acct.isEnabled())
                return displaySelectedAccountDisabled(session);
        }
        // Every path that reaches here has set acct to an enabled account, so its id is the shared
        // account to charge.
        return displayDeviceAccessApproved(session, session.getUserName(), acct.getAccountId());
    }
    
    private ValidateAndContinueResponse displaySelectedAccountDisabled(final ConvAuthSession session) {
        return displayConfirmMessage(session, getMessage("account-disabled-title"), "",  new XeroxText(getMessage("account-disabled")), getSelectAccountAction(), getRestartWorkflowAction());
    }
    
    /**
     * Records the user and their account options on the session, then picks the next step. Devices
     * whose registered type is not EXT_XEROX_CAA are enabled at once, with no balance check and no
     * summary screen. Other devices are handled in this order: an auto-charge account,
     * personal-only charging, a shared account prompt, and otherwise a failure.
     */
    private ValidateAndContinueResponse startAccountSelectionProcess(final ConvAuthSession session, final String userName) {
        session.setUserName(userName);
        session.setAcctSelectionOptions(_extDeviceAPI.getUserAccountSelectionOptions(userName));
        
        // Account selection and confirmation are only shown on EIP 1 devices
        boolean isEip1Device = false;
        final ExtDeviceType type = _extDeviceAPI.getRegisteredDeviceType(session.getDeviceId());
        // An unregistered device (null type) is treated like any other non-matching type.
        if ((type != null) && (type.getType().equals("EXT_XEROX_CAA")))
            isEip1Device = true;
        
        if (!isEip1Device) {
            // For normal devices, skip account confirm
            final ValidateAndContinueAction action = getEnableDeviceAction();
            return action.handle(session);
        }
                
        final AccountSelectionOptions acctSelOpts = session.getAcctSelectionOptions();
        // An auto-charge account overrides every other option and skips the prompt.
        if (acctSelOpts.getAutoChargeToSharedAccount() != null) {
            logger.debug("Auto charge to shared account: " + acctSelOpts.getAutoChargeToSharedAccount().getAccountFullName());
            return displayDeviceAccessApproved(session, userName, acctSelOpts.getAutoChargeToSharedAccount().getAccountId());
        }
        
        // Personal charging counts as one of the enabled options, so a count of one with personal
        // set means personal is the only choice.
        if ((acctSelOpts.isChargePersonal()) && (acctSelOpts.getEnabledOptionsCount() == 1)) {
            // If the user is allowed to use a personal account only, then skip the account selection step
            return displayDeviceAccessApproved(session, userName, null);
        }
        
        if (acctSelOpts.isChargeSharedAccountWithCode() || (acctSelOpts.isChargeSharedAccountFromList())) {
            return displayAccountSelection(session, userName);
        }
        
        logger.warn("No valid account selection options for user: " + userName + ". " + acctSelOpts);
        return displayLoginFailure(session, getMessage("account-selection-error"));
    }
    
    /**
     * Checks the balance first, then stores the final user and account and builds the summary
     * text: user, account name, balance, and jobs. It also picks the follow-up action: offer job
     * release when held jobs wait and the skip setting is not "Y", otherwise enable the device.
     * The summary is shown as a confirm screen unless the confirmation setting is "N"; without it,
     * the follow-up runs at once.
     */
    private ValidateAndContinueResponse displayDeviceAccessApproved(final ConvAuthSession session, final String username, final Long sharedAccountId) {        
        // Ensure balance ok
        if (!_xeroxConvAuthManager.hasSufficientBalanceToLogin(session.getDeviceId(), username, sharedAccountId))
            return displayLoginFailure(session, getMessage("login-denied") + " " + getMessage("out-of-credit"));
        
        session.setUserName(username);
        session.setSharedAccountId(sharedAccountId);
        XeroxText xt = new XeroxText();
        xt.append(getMessage("login-ok") + "\n\n");
        xt.append(getMessage("user-label") + ": " + session.getUserName() + "\n");
        if (sharedAccountId != null) {
            // Looked up only for a shared account; a null id means the personal account is
            // charged.
            SharedAccount acct = _extDeviceAPI.getSharedAccountById(sharedAccountId);
            xt.append(getMessage("account-label") + ": " + acct.getAccountFullName() + "\n");
        }
        
        double c = _extDeviceAPI.getAvailableCredit(session.getDeviceId(), username, sharedAccountId);
        // A negative credit such as -1 is shown as unrestricted rather than as a formatted amount.
        if (c < 0.0) {
            xt.append(getMessage("balance-label") + ": " + "(" + getMessage("unrestricted") + ")" + "\n");
        }
        else {
            String balanceStr = _extDeviceAPI.formatBalance(c);
            // For example, "€12.50" becomes "EUR 12.50".
            if (balanceStr.contains("€")) {
                logger.debug("Balance has euro sign (€) which can cause Xerox to hang.  Replacing with 'EUR'.");
                balanceStr = balanceStr.replace("€", "EUR ");
            }
            xt.append(getMessage("balance-label") + ": " + balanceStr + "\n");
        }
        
        int jobsWaiting = 0;
        if (_extDeviceAPI.getDeviceFunctions(session.getDeviceId()).contains(ExtDeviceFunction.RELEASE)) {
            // A count of zero or more means jobs were already released at authentication, and zero
            // shows no line. A negative count means nothing was auto-released, so held jobs are
            // counted instead.
            if (session.getAutoReleasedJobs() >= 0) {
                // Jobs already auto-released
                if (session.getAutoReleasedJobs() > 0)
                    xt.append(getMessage("jobs-released") + ": " + session.getAutoReleasedJobs() + "\n");
            }
            else {
                // Jobs not auto-released
                final List<HeldPrintJob> jobs = _extDeviceAPI.getHeldPrintJobs(session.getDeviceId(), session.getUserName(), -1, -1);
                jobsWaiting = jobs.size();
                if (jobs.size() > 0)
                    xt.append(getMessage("jobs-waiting") + ": " + jobsWaiting + "\n");
            }
        }
        
        // Offer job release when jobs are waiting, unless configured to skip it
        ValidateAndContinueAction action;
        if (jobsWaiting > 0) {
            final String skipVal = _extDeviceAPI.getDeviceConfig(session.getDeviceId(), "ext-device.xerox.skip-held-jobs-screen");
            // Only "Y", case-insensitive, skips the release screen; a missing or blank setting
            // keeps it.
            if ("Y".equalsIgnoreCase(skipVal)) {
                logger.debug("Skip print release - user configured it");
                action = getEnableDeviceAction();
            } else
                action = getConfirmJobReleaseAction();
        }
        else action = getEnableDeviceAction();
        
        // Check account confirmation option
        String s = StringUtils.trimToEmpty(_extDeviceAPI.getDeviceConfig(session.getDeviceId(), "system.account-confirmation")).toUpperCase();
        final boolean doConfirmationPrompt = !s.equals("N");
        
        if (doConfirmationPrompt)
            return displayConfirmMessage(session, getMessage("login-completed"), "", xt, action, action); // Both confirm and cancel call same here
        else
            return action.handle(session);
    }
    
    /**
     * Builds a deferred action that fetches the held jobs again when run, since time has passed
     * since they were counted. With none left it enables the device. Otherwise it lists up to two
     * jobs, adds "more" if there are further jobs, and asks whether to release all. Yes releases
     * them; No enables the device without releasing.
     */
    private ValidateAndContinueAction getConfirmJobReleaseAction() {
        ValidateAndContinueAction action = new ValidateAndContinueAction() {
            public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                final List<HeldPrintJob> jobs = _extDeviceAPI.getHeldPrintJobs(session.getDeviceId(), session.getUserName(), -1, -1);
                if (jobs.size() == 0) {
                    logger.debug("Actually no jobs to release, just let them in.");
                    return enableDevice(session);
                }
                
                XeroxText xt = new XeroxText();
                xt.append(getMessage("jobs-awaiting-release", String.valueOf(jobs.size())) + ":\n");
                for (int i = 0; i < Math.min(jobs.size(), 2); i++) {
                    HeldPrintJob job = jobs.get(i);
                    // Document names are cut to 25 characters including the added ellipsis; for
                    // example, a 30-character name shows its first 22 characters plus "...".
                    xt.appendBulletItem(StringUtils.abbreviate(job.getDocumentName(), 25) + " - " + job.getTotalPages() + " " + getMessage("pages"));
                }
                if (jobs.size() > 2)
                    xt.appendBulletItem(getMessage("more"));
                
                // Add the release all choice
                xt.append("\n\n" + getMessage("print-all-choice"));
                // Setup the yes/no actions
                ValidateAndContinueAction releaseAllAction = new ValidateAndContinueAction() {
                    public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                        // Only the status part of the returned pair is used; the integer part is
                        // not read here.
                        final Pair<ReleaseEventStatus, Integer> r = _extDeviceAPI.releaseAllHeldPrints(session.getDeviceId(), session.getUserName());
                        final ReleaseEventStatus stat = r.get0();
                        if (stat != ReleaseEventStatus.Success) {
                            logger.debug("Jobs not released, status: " + stat); // Release failed..
                            XeroxText xt = new XeroxText();
                            xt.append(getMessage("print-release-failure") + " ");
                            if (stat == ReleaseEventStatus.NotEnoughCredit)
                                xt.append(getMessage("out-of-credit"));
                            xt.append("\n\n" + getMessage("press-any-key"));
                            ValidateAndContinueAction enableAction = getEnableDeviceAction();
                            // Both buttons enable the device, so a failed release still lets the
                            // user in after the message.
                            return displayConfirmMessage(session, getMessage("job-release-failure"), "", xt, enableAction, enableAction);
                        }
                        else return enableDevice(session); // Jobs released
                    }
                };
                return displayConfirmMessage(session, getMessage("held-jobs"), "", xt, releaseAllAction, getEnableDeviceAction());
            }
        };
        return action;
    }
    
    
    
    /**
     * Builds the access grant from the session's user and account. The email comes from the user
     * details. The network username gets the trimmed prefix setting, so prefix "ab_" with user
     * "jsmith" gives "ab_jsmith". A password, plus the auth server and type settings, is sent only
     * after a password login. It then registers the login and marks the session Completed.
     */
    private ValidateAndContinueResponse enableDevice(final ConvAuthSession session) {
        final String username = session.getUserName();
        final Long sharedAccountId = session.getSharedAccountId();
        
        if (logger.isDebugEnabled()) logger.debug("Allow access to device for user: " + username + ". Account id: " + sharedAccountId);
        
        final BasicUserDetails ud = _extDeviceAPI.getBasicUserDetails(username);
        
        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        AccessAllowedType allowed = new AccessAllowedType();
        allowed.setEmailAddress(ud.getEmailAddress());
        
        String authUserPrefix = getExtDeviceAPI().getDeviceConfig(session.getDeviceId(), "ext-device.xerox.auth-user-prefix");
        if (StringUtils.isNotBlank(authUserPrefix)) {
            authUserPrefix = StringUtils.trimToEmpty(authUserPrefix);
            logger.debug("Using auth-prefix: " + authUserPrefix);
            allowed.setNetworkUserName(authUserPrefix + username);
        }
        else
            allowed.setNetworkUserName(username);
        if (StringUtils.isNotBlank(session.getUserPassword())) {
            logger.debug("Sending user password");
            allowed.setNetworkPassword(session.getUserPassword());
            final String authSvr = getExtDeviceAPI().getDeviceConfig(session.getDeviceId(), "ext-device.xerox.auth-server");
            if (StringUtils.isNotBlank(authSvr)) {
                logger.debug("Sending auth server: " + authSvr);
                allowed.setAuthenticationServer(authSvr);
            }
            final String authType = getExtDeviceAPI().getDeviceConfig(session.getDeviceId(), "ext-device.xerox.auth-type");
            if (StringUtils.isNotBlank(authType)) {
                // Matching is exact and case-sensitive; any other text, such as "ldap", logs a
                // message and leaves the authentication type unset.
                if (authType.equals("LDAP"))
                    allowed.setAuthenticationType(AuthenticationType.XE_LDAP);
                else if (authType.equals("KERBEROS"))
                    allowed.setAuthenticationType(AuthenticationType.XE_KERBEROS);
                else if (authType.equals("SMB"))
                    allowed.setAuthenticationType(AuthenticationType.XE_SMB);
                else if (authType.equals("NDS"))
                    allowed.setAuthenticationType(AuthenticationType.XE_NDS);
                else
                    logger.debug("Unknown authentication type: " + authType + ". Must be one of: LDAP, KERBEROS, SMB, NDS.");
                if (allowed.getAuthenticationType() != null)
                    logger.debug("Sending auth type: " + allowed.getAuthenticationType().name());
            }
        }
        // The accounting user is the plain username, without the network prefix added above.
        allowed.setAcctUserID(username);
        // A null account id is sent as "PERSONAL"; a shared account id of 42 is sent as "42".
        allowed.setAcctAcctID(sharedAccountId == null ? "PERSONAL" : String.valueOf(sharedAccountId));
        resp.setAccessAllowed(allowed);
        
        // Ensure that the login is registered with the conversational auth manager
        _xeroxConvAuthManager.registerLogin(session.getDeviceId(), session.getRemoteAddr(), session.getUserName());
        
        // Completed means a later request with this session just rebuilds this grant, as
        // validateAndContinue shows.
        return gotoNextState(session, LoginState.Completed, resp);
    }
    
    /**
     * Both buttons restart the login. A null message becomes empty, and the press-any-key hint is
     * appended after a blank line.
     */
    private ValidateAndContinueResponse displayLoginFailure(final ConvAuthSession session, String failureMessage) {
        ValidateAndContinueAction action = getRestartWorkflowAction();        
        failureMessage = StringUtils.trimToEmpty(failureMessage);
        failureMessage += "\n\n" + getMessage("press-any-key");
        return displayConfirmMessage(session, getMessage("login-denied"), "", new XeroxText(failureMessage), action, action);
    }
    
    /**
     * Builds a single-field prompt. The label gets ": " appended unless it already ends in ":" or
     * ": ", so "PIN" becomes "PIN: " and "PIN:" is left as is. The field id is sent to the device,
     * but the answer is routed by nextState, not by that id.
     */
    private ValidateAndContinueResponse displayPrompt(final ConvAuthSession session, final String title, final String fieldId, String fieldLabel, final String shortMsg, final boolean masked, final LoginState nextState) {
        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        PromptType prompt = new PromptType();
        prompt.setFieldID(fieldId);
        prompt.setMaskInput(masked);
        prompt.setWindowTitle(title);
        if (!(fieldLabel.endsWith(": ")) && (!fieldLabel.endsWith(":")))
            fieldLabel += ": ";
        prompt.setFieldName(fieldLabel);
        prompt.setShortMessage(shortMsg);
        resp.setPrompt(prompt);
        return gotoNextState(session, nextState, resp);
    }
    
    /**
     * Builds a yes/no screen with field id "confirm" and stores both callbacks on the session,
     * replacing any earlier pair. A null No action falls back to the Yes action, while a null Yes
     * action throws at once.
     */
    private ValidateAndContinueResponse displayConfirmMessage(final ConvAuthSession session, final String title, final String shortMsg, final XeroxText text, final ValidateAndContinueAction yesAction, ValidateAndContinueAction noAction) {
        Preconditions.checkNotNull(yesAction, "yesAction cannot be null");
        if (noAction == null)
            noAction = yesAction;
        
        ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        ConfirmType confirm = new ConfirmType();
        confirm.setWindowTitle(title);
        confirm.setShortMessage(shortMsg);
        confirm.setText(text.toString());
        confirm.setFieldID("confirm");
        resp.setConfirm(confirm);
        session.setConfirmYesAction(yesAction);
        session.setConfirmNoAction(noAction);
        
        return gotoNextState(session, LoginState.Confirm, resp);
    }
    
    /**
     * Only "yes", in any case, counts as Yes; any other value, including null or empty, runs the
     * No action.
     */
    private ValidateAndContinueResponse handleConfirmMessage(final ConvAuthSession session, final String value) {
        final boolean yesPressed = "yes".equalsIgnoreCase(value);
        if (yesPressed) {
            logger.debug("Yes pressed");
            return session.getConfirmYesAction().handle(session);
        }
        
        logger.debug("No pressed");
        return session.getConfirmNoAction().handle(session);
    }
    
    /**
     * Every screen and grant built by the workflow returns through here, so the stored state
     * always matches the screen just sent.
     */
    private ValidateAndContinueResponse gotoNextState(final ConvAuthSession session, final LoginState nextState, final ValidateAndContinueResponse resp) {
        if (logger.isDebugEnabled()) {
            logger.debug("Next state: " + nextState.name() + ", response: " + toString(resp));
        }
        session.setLoginState(nextState);
        return resp;
    }
    
    private ValidateAndContinueAction getRestartWorkflowAction() {
        final ValidateAndContinueAction action = new ValidateAndContinueAction() {
            public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                return restartWorkflow(session);
            }
        };
        return action;
    }
    
    /**
     * Clears the session through its own reset before rebuilding the first screen from the
     * session's authentication options.
     */
    private ValidateAndContinueResponse restartWorkflow(final ConvAuthSession session) {
        session.reset();
        return displayLoginChoice(session);
    }

    /**
     * The username is read from the session when the action runs, so it uses whatever name account
     * handling stored.
     */
    private ValidateAndContinueAction getSelectAccountAction() {
        final ValidateAndContinueAction selectAcctAction = new ValidateAndContinueAction() {
            public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                return displayAccountSelection(session, session.getUserName());
            }
        };
        return selectAcctAction;
    }
    
    private ValidateAndContinueAction getEnableDeviceAction() {
        return new ValidateAndContinueAction() {
            public ValidateAndContinueResponse handle(final ConvAuthSession session) {
                return enableDevice(session);
            }
        };
    }
    
    /**
     * Serves fixed test screens without touching the login state. A number typed into the
     * "testnumber" field picks the screen; anything else, including the first request, shows the
     * number prompt. Screens 1 and 6 are confirm screens, 2 is a prompt, and 3 and 4 grant access
     * to a test user. Screen 4 also starts a delayed forced logout, and screen 5 throws an abort.
     */
    private ValidateAndContinueResponse guiTesting(final ConvAuthSession session, final String fieldID, final String value) throws AbortException_Exception {
        // Labels with currency signs and accented letters, used by screen 6 to check how such
        // characters appear on the device.
        final String POUND = " Pound (\u00A3) ", EURO = " Euro (\u20AC) ", SPANISH = " ES (Español está) ", GERMAN = " DE (für größten) ", FRENCH = " FR (spécifiques) ", PORTUGUESE = " PT (solução) ";
        
        int mode = 0;
        // The value is parsed only when the last field was the test number prompt; a value that is
        // not a number falls back to the prompt.
        if ("testnumber".equals(fieldID)) {
            try {
                mode = Integer.parseInt(value); 
            } catch (NumberFormatException nfe) {
                logger.debug("Not a valid test number");
                mode = 0;
            }
        }
        
        final ValidateAndContinueResponse resp = new ValidateAndContinueResponse();
        
        switch (mode) {
        case 1:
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
        case 2:
            final PromptType prompt = new PromptType();
            prompt.setWindowTitle("The window title");
            prompt.setFieldName("Username Field");
            prompt.setFieldID("username");
            prompt.setMaskInput(false);
            prompt.setShortMessage("You should enter your username");
            resp.setPrompt(prompt);
            break;
        case 3:
            final AccessAllowedType allowed = new AccessAllowedType();
            allowed.setAcctUserID("testuser");
            allowed.setEmailAddress("testuser@mail.example");
            allowed.setNetworkUserName("testuser");
            allowed.setAcctUserID("testuser");
            allowed.setAcctAcctID("PERSONAL");
            resp.setAccessAllowed(allowed);
            break;
        case 4:
            final AccessAllowedType allowed2 = new AccessAllowedType();
            allowed2.setAcctUserID("testuser");
            allowed2.setEmailAddress("testuser@mail.example");
            allowed2.setNetworkUserName("testuser");
            allowed2.setAcctUserID("testuser");
            allowed2.setAcctAcctID("PERSONAL");
            resp.setAccessAllowed(allowed2);
            final long forceLogoutDelayTime = 15000;
            final boolean forceLogoutAllowJobsToComplete = true;
            // Sleeps 15 seconds, then asks the device at the session's remote address to force a
            // logout with messages and residual text. An interrupt only ends the wait early, and
            // any failure is logged.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    logger.debug("Wait " + forceLogoutDelayTime + " ms for forced logout ....");
                    try {
                        Thread.sleep(forceLogoutDelayTime);
                    } catch (InterruptedException e) {
                    }
                    logger.debug("Forcing logout now....");
                    final ConvAuthSoapOutbound ob = new ConvAuthSoapOutbound(session.getRemoteAddr());
                    try {
                        XeroxText msg = new XeroxText("Message to User! Message to User! Message to User! Message to User! Message to User! Message to User! Message to User!\n\n");
                        msg.appendBulletItem("this is a bullet");
                        msg.appendBulletItem("and another bullet");
                        msg.append("and some more text here.");
                        XeroxText resText = new XeroxText("Residual Text! Residual Text! Residual Text! Residual Text! Residual Text!\n\n");
                        resText.appendBulletItem("res .. this is a bullet");
                        resText.appendBulletItem("res .. and another bullet");
                        resText.append("res .. and some more text here.");
                        ob.forceLogout(session.getSessionId(), "The logged reason", msg.toString(), resText.toString(), forceLogoutAllowJobsToComplete);
                        logger.debug("Forcing logout complete.");
                    } catch (CannotAbortStartedJobsException_Exception e) {
                        logger.error("Failed to force logout: " + e.getMessage(), e);
                    } catch (NoSuchSessionException_Exception e) {
                        logger.error("Failed to force logout: " + e.getMessage(), e);
                    } catch (Exception e) {
                        logger.error("Failed to force logout: " + e.getMessage(), e);
                    }
                }
            }, "delayed force logout thread: " + session.getSessionId());
            // As a daemon, a pending logout thread does not keep the JVM running.
            t.setDaemon(true);
            t.start();
            
            break;
        case 5:
            AbortException ae = new AbortException();
            ae.setLoggedReason("Bah, the login failed!");
            ae.setResidualText("Login failed, try again");
            // Tests the abort path: the exception leaves validateAndContinue with its logged
            // reason and residual text set.
            throw new AbortException_Exception("Failed login", ae);
        case 6:
            confirm = new ConfirmType();
            confirm.setWindowTitle(POUND + SPANISH + GERMAN);
            xt = new XeroxText("" + POUND + EURO + SPANISH + FRENCH + GERMAN + PORTUGUESE + "\n\n");
            xt.appendBulletItem(SPANISH);
            confirm.setText(xt.toString());
            confirm.setShortMessage("Short Msg" + GERMAN + FRENCH + SPANISH);
            confirm.setFieldID("xxxxx");
            resp.setConfirm(confirm);
            break;
            
    
        default:
            PromptType prompt2 = new PromptType();
            prompt2.setWindowTitle("Enter the test number");
            prompt2.setFieldName("Test number");
            prompt2.setFieldID("testnumber");
            prompt2.setMaskInput(false);
            prompt2.setShortMessage("");
            resp.setPrompt(prompt2);
            break;
        }
        
        if (logger.isDebugEnabled())
            logger.debug("validateAndContinue resp: " + toString(resp));
        
        return resp;
    }
    
    /**
     * Looks up localized text under this class; extra arguments fill the message's placeholders,
     * as with the match count in "account-search-ok".
     */
    private String getMessage(String key, String... args) {
        return Messages.getString(WorkflowController.class, key, args);
    }
    
    /**
     * Used for debug logging only; each part of the response is added only when it is non-null.
     */
    private String toString(final ValidateAndContinueResponse resp) {
        if (resp == null)
            return "null";
        ToStringBuilder sb = ObjectUtils.createToStringBuilder(resp);
        if (resp.getAccessAllowed() != null)
            sb.append("accessAllowed", toString(resp.getAccessAllowed()));
        if (resp.getPrompt() != null)
            sb.append("prompt", toString(resp.getPrompt()));
        if (resp.getConfirm() != null)
            sb.append("confirm", toString(resp.getConfirm()));
        return sb.toString();
    }
    
    private String toString(final ConfirmType obj) {
        if (obj == null)
            return "null";
        ToStringBuilder sb = ObjectUtils.createToStringBuilder(obj);
        sb.append("fieldID", obj.getFieldID());
        sb.append("title", obj.getWindowTitle());
        sb.append("msg", obj.getShortMessage());
        sb.append("text", obj.getText());
        return sb.toString();
    }
    
    private String toString(final PromptType obj) {
        if (obj == null)
            return "null";
        ToStringBuilder sb = ObjectUtils.createToStringBuilder(obj);
        sb.append("fieldID", obj.getFieldID());
        sb.append("title", obj.getWindowTitle());
        sb.append("msg", obj.getShortMessage());
        sb.append("defaultValue", obj.getDefaultValue());
        sb.append("fieldName", obj.getFieldName());
        sb.append("masked", obj.isMaskInput());
        return sb.toString();
    }
    
    /**
     * Logs the user and account fields only; the network password, server and authentication type
     * are not appended.
     */
    private String toString(final AccessAllowedType obj) {
        if (obj == null)
            return "null";
        ToStringBuilder sb = ObjectUtils.createToStringBuilder(obj);
        sb.append("networkUserName", obj.getNetworkUserName());
        sb.append("email", obj.getEmailAddress());
        sb.append("acctUserID", obj.getAcctUserID());
        sb.append("acctAcctID", obj.getAcctAcctID());
        return sb.toString();
    }
    
    /**
     * The collaborators are swapped through these synchronized accessors, while the workflow
     * methods mostly read the fields directly.
     */
    public synchronized XeroxConvAuthManager getXeroxConvAuthManager() {
        return _xeroxConvAuthManager;
    }

    public synchronized void setXeroxConvAuthManager(XeroxConvAuthManager xeroxConvAuthManager) {
        _xeroxConvAuthManager = xeroxConvAuthManager;
    }

    public synchronized ExtDeviceIntegrationAPI getExtDeviceAPI() {
        return _extDeviceAPI;
    }

    public synchronized void setExtDeviceAPI(ExtDeviceIntegrationAPI extDeviceAPI) {
        _extDeviceAPI = extDeviceAPI;
    }
}
