/*
 * Runs the form that registers internal users in two modes: admin mode, where an administrator
 * creates the account and may ask for a confirmation email, and self-registration, where
 * configuration sets the username prefix, whether card IDs and PINs are auto-assigned, and the
 * minimum lengths. pageBeginRender seeds the username field with the prefix in admin mode. On
 * submit, formSubmit normalizes the username, records validation errors on the delegate, and
 * creates the user through the internal user manager. After a successful create it may email a
 * confirmation on a background thread, then logs the registration and clears the fields. The
 * public is/get properties drive both the template and the validation and creation steps, so each
 * step applies the same mode rules.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.pages.RegisterInternalUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.StringValidator;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.apache.tapestry.valid.ValidatorException;

/**
 * Abstract because Tapestry supplies the accessor implementations below; form values, the
 * admin-mode flag and the created user live in these properties between render and submit.
 */
@SuppressWarnings("unchecked")
public abstract class InternalUserRegistrationForm extends BaseComponent implements PageRenderListener {

    private static final Log logger = LogFactory.getLog(InternalUserRegistrationForm.class);

    /**
     * Compared case-insensitively with the selected button, only in admin mode; any other value,
     * including null, returns to UserList without registering.
     */
    public static final String SUBMIT_VALUE_REGISTER = "register";

    public static final String SUBMIT_VALUE_CANCEL = "cancel";

    /**
     * Set by formSubmit to the newly created user, or to null when creation failed;
     * sendConfirmationEmailIfRequired reads it and needs it non-null.
     */
    public abstract User getUser();

    public abstract void setUser(User user);

    public abstract boolean isAdminMode();

    public abstract void setAdminMode(boolean adminMode);

    public abstract String getFullName();

    public abstract void setFullName(String param);

    public abstract String getEmail();

    public abstract void setEmail(String param);

    public abstract String getUsername();

    public abstract void setUsername(String param);

    public abstract String getPassword();

    public abstract void setPassword(String param);

    public abstract String getPasswordVerify();

    public abstract void setPasswordVerify(String param);

    public abstract String getUserID();

    public abstract void setUserID(String param);

    public abstract String getIDPIN();

    public abstract void setIDPIN(String param);

    public abstract String getIDPINVerify();

    public abstract void setIDPINVerify(String param);

    /**
     * Only consulted in admin mode; self-registration takes this decision from configuration.
     */
    public abstract boolean isSendEmailConfirmation();

    public abstract String getSelectedButton();

    public abstract void setSelectedButton(String param);

    /*
     * Service Injections
     */
    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract InternalUserManager getInternalUserManager();

    public abstract NotificationManager getNotificationManager();

    public abstract UserManager getUserManager();

    /** {@inheritDoc} */
    public void pageBeginRender(PageEvent event) {
        // Fills in the prefix only when the field is blank, so a name the admin already typed, or
        // one kept after a failed submit, is not overwritten; self-registration gets the prefix in
        // normalizeUsername instead.
        if (isAdminMode() && StringUtils.isBlank(getUsername())) {
            setUsername(getConfigManager().getString("internal-users.prefix-for-usernames"));
        }
    }

    public void formSubmit(IRequestCycle cycle) {
        // In admin mode any other button, such as cancel, leaves before validation or creation;
        // self-registration always carries on.
        if (isAdminMode() && !StringUtils.equalsIgnoreCase(getSelectedButton(), SUBMIT_VALUE_REGISTER)) {
            cycle.activate("UserList");
            return;
        }

        // Normalized once so validation and creation use the same name; with prefix "ext-", a
        // self-registering " bob " becomes "ext-bob".
        String username = normalizeUsername(getUsername());

        // The delegate collects every error from the checks below, but only the first one is shown
        // on the page.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        validateRegistrationForm(delegate, username);

        if (delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // all good, create user
        setUser(createInternalUser(username));
        // Creation failures have already put a message on the page, so no email, log entry or
        // reset happens and the fields keep their values for correction.
        if (getUser() == null) {
            return;
        }

        // Must follow setUser, since it reads the new user's email, and precede the reset, since
        // the message includes getPassword().
        sendConfirmationEmailIfRequired();

        // Self-registration may have no logged-in user, so a localized guest label is logged in
        // its place.
        String remoteUser = getPaperCutPage().getPaperCutVisit().getUserName();
        if (StringUtils.isBlank(remoteUser)) {
            remoteUser = Messages
                    .getString(getClass(), "InternalUserRegistrationForm.guest", new String[] {});
        }
        getApplicationLogManager().logInfo(
                getClass(),
                "InternalUserRegistrationForm.registered-new-user",
                new String[] {
                        username, remoteUser,
                        cycle.getRequestContext().getRequest().getRemoteHost()
                });

        // reset form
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
     * Trims the input, turning null into an empty string, and prepends the trimmed prefix only for
     * self-registration; in admin mode the prefix already sits in the field from pageBeginRender,
     * so it is not added twice.
     */
    private String normalizeUsername(String username) {
        username = StringUtils.trimToEmpty(username);
        if (!isAdminMode()) {
            String usernamePrefix = getConfigManager().getString("internal-users.prefix-for-usernames");
            if (StringUtils.isNotBlank(usernamePrefix)) {
                username = StringUtils.trimToEmpty(usernamePrefix) + username;
            }
        }
        return username;
    }

    /**
     * Runs every check without stopping at the first failure. Before each record it points the
     * delegate at the admin or user variant of the failing input, so the error is tied to that
     * field.
     */
    private void validateRegistrationForm(ValidationDelegate delegate, String username) {
        // A blank password skips the match test entirely, so an empty password with text in the
        // verify field passes here.
        if (StringUtils.isNotBlank(getPassword())) {
            if (getPassword() != null && !getPassword().equals(getPasswordVerify())) {
                delegate.setFormComponent((IFormComponent) getComponent(isAdminMode() ?
                        "adminInputPasswordVerify" :
                        "userInputPasswordVerify"));
                delegate.record(getMessage("error-passwords-dont-match"),
                        ValidationConstraint.CONSISTENCY);
            }
        }
        // PIN checks apply only when the PIN is typed by hand; with auto-assign-pin on for
        // self-registration, createInternalUser uses a generated PIN and ignores the field.
        if (StringUtils.isNotBlank(getIDPIN()) && isRequestIDPIN()) {
            if (!getIDPIN().equals(getIDPINVerify())) {
                delegate.setFormComponent((IFormComponent) getComponent(isAdminMode() ?
                        "adminInputIDPINVerify" :
                        "userInputIDPINVerify"));
                delegate.record(getMessage("error-pins-dont-match"),
                        ValidationConstraint.CONSISTENCY);
            }

            // The validity result carries its own localized reason, which becomes the recorded
            // error text.
            CardPinValidity pinValidty = ExtDeviceUtils.checkPinValidity(getIDPIN());
            if (!pinValidty.isValid()) {
                delegate.setFormComponent((IFormComponent) getComponent(isAdminMode() ?
                        "adminInputIDPIN" :
                        "userInputIDPIN"));
                delegate.record(pinValidty.getLocalizedName(Locale.getDefault()),
                        ValidationConstraint.CONSISTENCY);
            }
        }

        // Checks the normalized, prefixed name, the same one that createInternalUser will pass on.
        if (StringUtils.isNotBlank(username) && getUserManager().userExists(username)) {
            delegate.setFormComponent((IFormComponent) getComponent(isAdminMode() ?
                    "adminInputUsername" :
                    "userInputUsername"));
            delegate.record(format("error-username-taken", username),
                    ValidationConstraint.CONSISTENCY);
        }

        // Only a typed card ID is checked here; auto-assigned IDs come from
        // generateUniqueCardIDNumber.
        if (StringUtils.isNotBlank(getUserID())
                && !getUserManager().isCardNumberUnique(username, getUserID())) {
            delegate.setFormComponent((IFormComponent) getComponent(isAdminMode() ?
                    "adminInputUserID" :
                    "userInputUserID"));
            delegate.record(getMessage("error-id-taken"),
                    ValidationConstraint.CONSISTENCY);
        }

        // Only admin mode checks this: an admin asking for a confirmation email is stopped when no
        // SMTP server is configured.
        if (isAdminMode() && isSendEmailConfirmation() &&
                StringUtils.isEmpty(getConfigManager().getString("notify.smtp.server"))) {
            delegate.setFormComponent((IFormComponent) getComponent("adminInputEmailConfirmation"));
            delegate.record(getMessage("smtp-not-configured"), ValidationConstraint.CONSISTENCY);
        }
    }

    /**
     * Returns the stored user on SUCCESS and null otherwise. Every failure status and every
     * exception adds a page error, and unexpected statuses and exceptions are also logged. On
     * success the user is re-read under the username that the response reports.
     */
    private User createInternalUser(String username) {
        User user = null;

        try {
            // Admin mode always uses the typed ID; self-registration uses it unless auto-assign-id
            // is on, in which case a unique number is generated.
            String userId = isRequestUserID() ?
                    getUserID() :
                    getInternalUserManager().generateUniqueCardIDNumber();

            // Same rule as the card ID, driven by isRequestIDPIN.
            String idPin = isRequestIDPIN() ?
                    getIDPIN() :
                    getInternalUserManager().generateCardPIN();

            InternalUserManager.CreateInternalUserResponse response = getInternalUserManager().createInternalUser(username, getPassword(),
                    userId, idPin, getFullName(), getEmail());
            switch (response.getStatus()) {
                case SUCCESS:
                    user = getUserManager().getUser(response.getUsername());
                    break;
                // These statuses can still come back after validation passed, for instance if the
                // name was taken between the check and the create.
                case USERNAME_EXISTS:
                    getPaperCutPage().addErrorMessage(format("error-username-taken", username));
                    break;
                case INVALID_USERNAME:
                    getPaperCutPage().addErrorMessage(format("error-invalid-username", username));
                    break;
                case CARD_NO_EXISTS:
                    getPaperCutPage().addErrorMessage(getMessage("error-id-taken"));
                    break;
                default:
                    getPaperCutPage().addErrorMessage(getMessage("error-unknown"));
                    logger.error("Unable to create internal user. Status: " + response.getStatus());
                    break;
            }

        } catch (Exception e) {
            // Any exception, including one from ID or PIN generation, leaves user null, so
            // formSubmit stops after this.
            getPaperCutPage().addErrorMessage(getMessage("error-unknown"));
            logger.error("Error creating internal user: " + e.getMessage(), e);
        }

        return user;
    }

    /**
     * Admin mode sends only if the admin ticked the option; self-registration sends only if
     * confirmation-email.enable is on. In either mode a user without an email address gets
     * nothing.
     */
    private void sendConfirmationEmailIfRequired() {
        if (isAdminMode()) {
            if (!isSendEmailConfirmation()) {
                return;
            }
        } else {
            if (!getConfigManager().getBoolean(
                    "internal-users.confirmation-email.enable")) {
                return;
            }
        }

        if (StringUtils.isBlank(getUser().getEmail())) {
            return;
        }

        // The template is formatted with the user plus the password as entered, under the key
        // "password", so the message can show it.
        String template = getConfigManager().getString(
                "internal-users.confirmation-email.template");
        final Map<String, Object> notificationData = new HashMap<String, Object>();
        notificationData.put("password", getPassword());
        final String message = getNotificationManager().formatMessage(template, getUser(),
                notificationData);

        // Copied into finals because the anonymous Runnable can only capture final locals, and it
        // may run after this request has finished.
        final User user = getUser();
        final NotificationManager notificationManager = getNotificationManager();
        // Sending runs on its own thread so the form submit does not wait on the mail server; the
        // thread name carries the start time in milliseconds.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    notificationManager.sendNotification(user, null, null,
                            NotificationMethod.EMAIL, message);
                } catch (Exception ignore) {
                }
            }
        }, "internal-user-notification-" + System.currentTimeMillis());
        // Daemon, so a pending send does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    ///// Component Properties

    public boolean isUseUsernamePrefix() {
        // A blank or unset prefix counts as none, the same isNotBlank test that normalizeUsername
        // uses.
        return StringUtils.isNotBlank(getUsernamePrefix());
    }

    public String getUsernamePrefix() {
        return getConfigManager().getString("internal-users.prefix-for-usernames");
    }

    public boolean isEmailRequired() {
        // use optional fields only required for self-registration
        if (isAdminMode()) {
            return false;
        }
        boolean emailRequired = getConfigManager().getBoolean(
                "internal-users.self-registration.email-required");
        return emailRequired;
    }

    /**
     * Admin mode always asks for the ID; self-registration asks unless IDs are auto-assigned.
     * createInternalUser uses the same answer to choose between the typed and the generated value.
     */
    public boolean isRequestUserID() {
        if (isAdminMode()) {
            return true;
        }
        return !getConfigManager().getBoolean("internal-users.self-registration.auto-assign-id");
    }

    /**
     * Same rule for the PIN; validation and creation both call this, so a typed PIN is validated
     * exactly when it is the one used.
     */
    public boolean isRequestIDPIN() {
        if (isAdminMode()) {
            return true;
        }
        return !getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin");
    }

    /**
     * Admins are never held to a minimum, and 0 is passed as the default for self-registration.
     */
    public int getMinPasswordLength() {
        if (isAdminMode()) {
            return 0;
        }
        return getConfigManager().getInteger("internal-users.self-registration.min-password-length", 0);
    }

    /**
     * Same pattern as getMinPasswordLength: 0 for admins, otherwise the configured value with 0 as
     * the default.
     */
    public int getMinUserIdLength() {
        if (isAdminMode()) {
            return 0;
        }
        return getConfigManager().getInteger("internal-users.self-registration.min-user-id-length", 0);
    }

    /**
     * Inserts the application name into the admin-create-desc message.
     */
    public String getAdminCreateDescription() {
        return format("admin-create-desc", ApplicationInfo.getInstance().getApplicationName());
    }

    /**
     * Accepts only strings of ASCII digits. Blank input on an optional field becomes null before
     * any other check; otherwise the parent's conversion and length test run first, so their
     * errors come before the numeric one. For example, "0123" passes and the parent's result is
     * returned, while "12a" fails with the must-be-numeric message naming the field.
     */
    static public class DigitsValidator extends StringValidator {
        /** {@inheritDoc} */
        @Override
        public Object toObject(IFormComponent field, String input) throws ValidatorException {
            // If field is not required and the input is blank, then convert to null.
            if (!isRequired() && StringUtils.isBlank(input)) {
                return null;
            }

            // Let StringValidator perform the heavy lifting: converting and length test.
            Object result = super.toObject(field, input);

            // matches() needs the whole input to be digits, so surrounding spaces, as in " 42",
            // are rejected.
            Pattern numericPattern = Pattern.compile("\\d+");
            if (!numericPattern.matcher(input).matches()) {
                // The message comes from RegisterInternalUser's resource bundle, with the field's
                // display name filled in.
                throw new ValidatorException(Messages.getString(RegisterInternalUser.class, "RegisterInternalUser.must-be-numeric",
                        new String[] { field.getDisplayName() }));
            }

            // The result is a valid field value.
            return result;

        }
    }

}
