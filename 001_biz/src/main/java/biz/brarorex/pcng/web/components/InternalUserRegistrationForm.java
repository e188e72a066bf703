/*
 * Handles an internal-user registration form, used either by an administrator (admin mode) or for
 * self-registration. On submit, formSubmit normalizes the username and runs
 * validateRegistrationForm against a ValidationDelegate bean. If that passes, createInternalUser
 * calls InternalUserManager and turns its status into page errors. After a success, the user may
 * be added to a group if an active email-printing job came from the same address. A confirmation
 * email may then be sent on a daemon thread, the registration is logged and the bound form
 * properties are cleared. The public is/get methods read configuration to decide which fields the
 * form asks for and which values are generated.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.spooledjob.SpooledJob;
import biz.brarorex.pcng.domain.spooledjob.SpooledJobOrigin;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.web.pages.RegisterInternalUser;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.CreateInternalUserResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.StringValidator;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.apache.tapestry.valid.ValidatorException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The abstract accessors are the component's properties, which Tapestry's class enhancement
 * supplies at runtime.
 */
public abstract class InternalUserRegistrationForm extends BaseComponent implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(InternalUserRegistrationForm.class);

    /**
     * Compared case-insensitively with getSelectedButton, and only in admin mode; any other value,
     * cancel included, sends the admin back to UserList.
     */
    public static final String SUBMIT_VALUE_REGISTER = "register";
    public static final String SUBMIT_VALUE_CANCEL = "cancel";

    @Autowired
    private ApplicationLogManager applicationLogManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private InternalUserManager internalUserManager;

    @Autowired
    private NotificationManager notificationManager;

    @Autowired
    private SpooledJobManager spooledJobManager;

    @Autowired
    private GroupManager groupManager;

    public abstract User getUser();

    public abstract void setUser(User user);

    public abstract boolean isAdminMode();

    public abstract void setAdminMode(boolean adminMode);

    public abstract String getFullName();

    public abstract void setFullName(String name);

    public abstract String getEmail();

    public abstract void setEmail(String email);

    public abstract String getUsername();

    public abstract void setUsername(String username);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    public abstract String getPasswordVerify();

    public abstract void setPasswordVerify(String passwordVerify);

    public abstract String getUserID();

    public abstract void setUserID(String userID);

    public abstract String getIDPIN();

    public abstract void setIDPIN(String IDPIN);

    public abstract String getIDPINVerify();

    public abstract void setIDPINVerify(String IDPINVerify);

    public abstract boolean isSendEmailConfirmation();

    public abstract String getSelectedButton();

    public abstract void setSelectedButton(String buttonName);

    @Override
    public void pageBeginRender(PageEvent pageEvent) {
        if (isAdminMode() && StringUtils.isBlank(getUsername())) {
            setUsername(getConfigManager().getString("internal-users.prefix-for-usernames"));
        }
    }

    public void formSubmit(IRequestCycle cycle) {
        // In self-registration the selected button is not checked, so every submit goes on to
        // validation.
        if (isAdminMode() && !StringUtils.equalsIgnoreCase(getSelectedButton(), SUBMIT_VALUE_REGISTER)) {
            cycle.activate("UserList");
            return;
        }

        // Normalized once so that validation, creation and the log entry all use the same
        // username.
        String username = normalizeUsername(getUsername());

        // Every check is recorded on this delegate, but only the first error becomes a page
        // message.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        validateRegistrationForm(delegate, username);
        if (delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // createInternalUser has already added its own error message when it returns null, and the
        // form keeps the entered values.
        setUser(createInternalUser(username));
        if (getUser() == null) {
            return;
        }
        
        // Only the first active email-printing job whose origin email equals the entered email
        // counts, and the break adds the user to the group at most once. A null email is wrapped
        // as an empty Optional before comparing, and if the group does not exist nothing is added.
        for (SpooledJob job : spooledJobManager.getActiveJobs()) {
            if (job.getOrigin() == SpooledJobOrigin.EMAIL_PRINTING && job.getOriginEmail().equals(Optional.ofNullable(getEmail()))) {
                // we will add this user to the email to print group.
                Group group = groupManager.getGroup("!!Email to Print Created Users!!");
                if (group != null) {
                    groupManager.addUserToGroup(group, getUser());
                }
                break;
            }
        }

        // Runs after the user exists because the message template is formatted with getUser().
        sendConfirmationEmailIfRequired();

        String loggedInUser = getPaperCutPage().getPaperCutVisit().getUserName();
        // A blank visit user name means nobody is logged in, so the localized guest label is
        // logged; the client's remote host is logged as well.
        if (StringUtils.isBlank(loggedInUser)) {
            loggedInUser = Messages.getString(getClass(), "InternalUserRegistrationForm.guest");
        }
        applicationLogManager.logInfo(getClass(), "InternalUserRegistrationForm.registered-new-user",
                                        username, loggedInUser, cycle.getRequestContext().getRequest().getRemoteHost());

        // Runs only after a successful registration, and after the email text has been built, so
        // clearing a generated PIN here does not affect the message.
        setFullName(null);
        setEmail(null);
        setUsername(null);
        setPassword(null);
        setPasswordVerify(null);
        setUserID(null);
        setIDPIN(null);
        setIDPINVerify(null);
    }

    /**
     * Null becomes an empty string. In self-registration the trimmed prefix is prepended: prefix "
     * guest-" and input " bob " give "guest-bob". Admin mode only trims, because the prefix is
     * already in the field.
     */
    private String normalizeUsername(String rawUsername) {
        String username = StringUtils.trimToEmpty(rawUsername);
        if (!isAdminMode()) {
            String usernamePrefix = getConfigManager().getString("internal-users.prefix-for-usernames");
            if (StringUtils.isNotBlank(usernamePrefix)) {
                username = StringUtils.trimToEmpty(usernamePrefix) + username;
            }
        }

        return username;
    }

    /**
     * Each check first points the delegate at the admin or user variant of the input, then records
     * its error. All checks run, so several errors can be recorded at once.
     */
    private void validateRegistrationForm(ValidationDelegate delegate, String username) {
        // The passwords are compared only when a password was entered.
        if (StringUtils.isNotBlank(getPassword()) && getPassword() != null && !getPassword().equals(getPasswordVerify())) {
            delegate.setFormComponent((IFormComponent) getComponent(
                    isAdminMode() ? "adminInputPasswordVerify" : "userInputPasswordVerify"));
            delegate.record(getMessage("error-passwords-dont-match"), ValidationConstraint.CONSISTENCY);
        }
        // PIN checks run only when the form asks for a PIN. The match test and ExtDeviceUtils'
        // validity test are independent, so both can record an error.
        if (StringUtils.isNotBlank(getIDPIN()) && isRequestIDPIN()) {
            if (!getIDPIN().equals(getIDPINVerify())) {
                delegate.setFormComponent((IFormComponent) getComponent(
                        isAdminMode() ? "adminInputIDPINVerify" : "userInputIDPINVerify"));
                delegate.record(getMessage("error-pins-dont-match"), ValidationConstraint.CONSISTENCY);
            }
            CardPinValidity validity = ExtDeviceUtils.checkPinValidity(getIDPIN());
            if (!validity.isValid()) {
                delegate.setFormComponent(
                        (IFormComponent) getComponent(isAdminMode() ? "adminInputIDPIN" : "userInputIDPIN"));
                delegate.record(validity.getLocalizedName(Locale.getDefault()), ValidationConstraint.CONSISTENCY);
            }
        }
        // A blank username skips the existence check.
        if (StringUtils.isNotBlank(username) && userManager.userExists(username)) {
            delegate.setFormComponent(
                    (IFormComponent) getComponent(isAdminMode() ? "adminInputUsername" : "userInputUsername"));
            delegate.record(format("error-username-taken", username), ValidationConstraint.CONSISTENCY);
        }
        // A non-blank email is checked for both format and uniqueness (against the normalized
        // username), and each can record its own error.
        if (StringUtils.isNotBlank(getEmail())) {
            if (!WebUtils.isValidEmailAddress(getEmail())) {
                delegate.setFormComponent(
                        (IFormComponent) getComponent(isAdminMode() ? "adminInputEmail" : "userInputEmail"));
                delegate.record(getMessages().getMessage("email-address-not-valid"),
                        ValidationConstraint.EMAIL_FORMAT);
            }
            if (!userManager.isEmailUnique(username, getEmail())) {
                delegate.setFormComponent(
                        (IFormComponent) getComponent(isAdminMode() ? "adminInputEmail" : "userInputEmail"));
                delegate.record(getMessages().getMessage("email-address-is-not-unique"),
                        ValidationConstraint.EMAIL_FORMAT);
            }
        }
        // If no email provided and auto-assign-pin is enabled and user self registration is enabled
        // In this situation the email will be required as PIN will be sent to the users email
        else if (getConfigManager().getBoolean("internal-users.self-registration.enable") &&
                getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin") &&
                !isAdminMode()) {
            // This branch only runs outside admin mode, so the user input component is named
            // directly.
            delegate.setFormComponent((IFormComponent) getComponent("userInputEmail"));
            delegate.record(getMessages().getMessage("email-address-is-blank-when-auto-assign-pin"),
                    ValidationConstraint.EMAIL_FORMAT);
        }
        
        // The length is compared with user.card-id-min-length alone: with a minimum of 4, "123"
        // records card-number-too-short.
        if (StringUtils.isNotBlank(getUserID())) {
            if (!userManager.isCardNumberUnique(username, getUserID())) {
                delegate.setFormComponent((IFormComponent) getComponent(
                        isAdminMode() ? "adminInputUserID" : "userInputUserID"));
                delegate.record(getMessage("error-id-taken"), ValidationConstraint.CONSISTENCY);
            }
            if (getUserID().length() < getConfigManager().getInteger("user.card-id-min-length")) {
                delegate.setFormComponent((IFormComponent) getComponent(
                        isAdminMode() ? "adminInputUserID" : "userInputUserID"));
                delegate.record(
                        format("card-number-too-short", getConfigManager().getInteger("user.card-id-min-length")),
                        ValidationConstraint.CONSISTENCY);
            }
        }
        // An admin who asks for a confirmation email gets an error when no SMTP server is
        // configured.
        if (isAdminMode() && isSendEmailConfirmation()
                && StringUtils.isEmpty(getConfigManager().getString("notify.smtp.server"))) {
            delegate.setFormComponent((IFormComponent) getComponent("adminInputEmailConfirmation"));
            delegate.record(getMessage("smtp-not-configured"), ValidationConstraint.CONSISTENCY);
        }
    }

    /**
     * The card ID and PIN come from the form or are generated, depending on isRequestUserID and
     * isRequestIDPIN. Returns null on any non-success status or exception, after adding an error
     * message to the page.
     */
    private User createInternalUser(String username) {
        User newUser = null;
        try {
            String cardIdNumber = isRequestUserID() ? getUserID() : internalUserManager.generateUniqueCardIDNumber();
            String pin = isRequestIDPIN() ? getIDPIN() : internalUserManager.generateCardPIN();
            // A generated PIN is written back to the IDPIN property so
            // sendConfirmationEmailIfRequired can include it in the email.
            if (!isRequestIDPIN()) {
                // set the newly created pin on the model, so it can be read for emailing
                setIDPIN(pin);
            }

            CreateInternalUserResponse r = internalUserManager.createInternalUser(
                    username, getPassword(), cardIdNumber, pin, getFullName(), getEmail(), isAdminMode());
            // Each known failure status becomes a localized page error. Unknown statuses also get
            // a generic error and are logged with their status.
            switch (r.getStatus()) {
                case SUCCESS:
                    newUser = userManager.getUser(r.getUsername());
                    break;
                case USERNAME_EXISTS:
                    getPaperCutPage().addErrorMessage(format("error-username-taken", username));
                    break;
                case PASSWORD_TOO_SHORT:
                    getPaperCutPage().addErrorMessage(getMessages().format("error-password-too-short", getMinPasswordLength()));
                    break;
                case INVALID_USERNAME:
                    getPaperCutPage().addErrorMessage(format("error-invalid-username", username));
                    break;
                case CARD_NO_EXISTS:
                    getPaperCutPage().addErrorMessage(getMessage("error-id-taken"));
                    break;
                case CARD_NO_TOO_SHORT:
                    getPaperCutPage().addErrorMessage(
                            format("card-number-too-short", getConfigManager().getInteger("user.card-id-min-length")));
                    break;
                case EMAIL_EXISTS:
                    getPaperCutPage().addErrorMessage(getMessage("error-email-taken"));
                    break;
                default:
                    getPaperCutPage().addErrorMessage(getMessage("error-unknown"));
                    logger.error("Unable to create internal user. Status: {}", r.getStatus());
            }
        } catch (Exception e) {
            getPaperCutPage().addErrorMessage(getMessage("error-unknown"));
            logger.error("Error creating internal user: {}", e.getMessage(), e);
        }
        return newUser;
    }

    private void sendConfirmationEmailIfRequired() {
        // Admin mode sends only when the confirmation checkbox is set; self-registration sends
        // only when confirmation emails are enabled in configuration.
        if (isAdminMode()) {
            if (!isSendEmailConfirmation()) {
                return;
            }
        } else {
            if (!getConfigManager().getBoolean("internal-users.confirmation-email.enable")) {
                return;
            }
        }

        String emailAddress = getEmail();
        // Both modes also need a non-blank email address.
        if (StringUtils.isBlank(emailAddress)) {
            return;
        }

        // An unset template is read as an empty string.
        String template = getConfigManager().getLongString("internal-users.confirmation-email.template", "");

        Map<String, Object> notificationData = new HashMap<>();
        notificationData.put("password", getPassword());
        // The password is always passed to the template, but the PIN only when it may have been
        // auto-assigned or in admin mode.
        if (getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin") || isAdminMode()) {
            notificationData.put("id_pin", getIDPIN());
        }

        // The message is built on the request thread, while the form properties still hold their
        // values.
        final String message = NotificationUtils.formatMessage(
                getConfigManager(), getCreditUtilities(), template, getUser(), notificationData);

        // Sending happens on a daemon thread named with the current time in milliseconds, so a
        // send failure is only logged and never reaches the user.
        Runnables.startInDaemonThread("internal-user-notification-" + System.currentTimeMillis(), () -> {
            try {
                logger.debug("Sending email notification to : {} ", emailAddress);
                notificationManager.sendEmailNotification(emailAddress, message, null);
            } catch (Exception e) {
                logger.error("Unable to send email notification : {} ", e.getMessage());
            }
        });
    }

    public boolean isUseUsernamePrefix() {
        return StringUtils.isNotBlank(getUsernamePrefix());
    }

    public String getUsernamePrefix() {
        return getConfigManager().getString("internal-users.prefix-for-usernames");
    }

    /**
     * Administrators are never required to give an email; self-registration follows the
     * email-required setting.
     */
    public boolean isEmailRequired() {
        if (isAdminMode()) {
            return false;
        }

        return getConfigManager().getBoolean("internal-users.self-registration.email-required");
    }

    /**
     * Administrators always enter the card ID; self-registration asks for it unless auto-assign-id
     * is on.
     */
    public boolean isRequestUserID() {
        if (isAdminMode()) {
            return true;
        }

        return !getConfigManager().getBoolean("internal-users.self-registration.auto-assign-id");
    }

    /**
     * Administrators always enter the PIN; self-registration asks for it unless auto-assign-pin is
     * on.
     */
    public boolean isRequestIDPIN() {
        if (isAdminMode()) {
            return true;
        }
        return !getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin");
    }

    public int getMinPasswordLength() {
        return internalUserManager.getMinPasswordLengthForUserCreation();
    }

    /**
     * Self-registration uses the larger of the two settings, the second defaulting to 0: with 4
     * and 6 the result is 6.
     */
    public int getMinUserIdLength() {
        if (isAdminMode()) {
            return getConfigManager().getInteger("user.card-id-min-length");
        }
        return Math.max(getConfigManager().getInteger("user.card-id-min-length"),
                getConfigManager().getInteger("internal-users.self-registration.min-user-id-length", 0));
    }

    public String getAdminCreateDescription() {
        return format("admin-create-desc", ApplicationInfo.getInstance().getApplicationName());
    }

    /**
     * A StringValidator that can also require the whole input to be digits, and it does so by
     * default.
     */
    public static class DigitsValidator extends StringValidator {
        private boolean _isDigitsOnly = true;

        @Override
        public Object toObject(IFormComponent field, String input) throws ValidatorException {
            // Blank input on a field that is not required becomes null before any further check.
            if (!isRequired() && StringUtils.isBlank(input)) {
                return null;
            }
            // The superclass checks run first; the digits test then matches the whole raw input,
            // so "0123" passes while "12a" or "-1" throws a message that names the field.
            Object o = super.toObject(field, input);
            if (isDigitsOnly() && !Pattern.compile("\\d+").matcher(input).matches()) {
                throw new ValidatorException(Messages.getString(RegisterInternalUser.class,
                        "RegisterInternalUser.must-be-numeric", field.getDisplayName()));
            }
            return o;
        }

        public boolean isDigitsOnly() {
            return _isDigitsOnly;
        }

        public void setDigitsOnly(boolean digitsOnly) {
            _isDigitsOnly = digitsOnly;
        }
    }

}
