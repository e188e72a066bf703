/*
 * Registers a new internal user from a Tapestry form, either as an administrator creating an
 * account (admin mode) or as a visitor self-registering. On submit, the username is normalized and
 * every field is checked into a ValidationDelegate, and only the first recorded error is shown. If
 * validation passes, createInternalUser asks InternalUserManager to create the account and turns
 * any failure status into a page error. After a successful creation, the user may be added to the
 * email-print group, a confirmation email may be sent on a background thread, the registration is
 * logged and the input fields are cleared. The public is/get helpers derive from configuration and
 * mode which fields the form asks for, and the nested DigitsValidator restricts an input to
 * digits.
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

import com.google.common.base.Optional;
import com.papercut.server.lang.service.CreateInternalUserResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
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
 * The abstract accessors are left for the framework to implement, and their values are the form
 * state that formSubmit, the validation and the email helpers all read.
 */
public abstract class InternalUserRegistrationForm extends BaseComponent implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(InternalUserRegistrationForm.class);

    /**
     * In admin mode, only this value (compared ignoring case) proceeds with registration, and any
     * other selected button is treated as a cancel.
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

	public abstract void setFullName(String fullName);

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

	public abstract void setIDPIN(String password);

	public abstract String getIDPINVerify();

	public abstract void setIDPINVerify(String passwordVerify);

	public abstract boolean isSendEmailConfirmation();

	public abstract String getSelectedButton();

	public abstract void setSelectedButton(String selectedButton);

	@Override
	public void pageBeginRender(PageEvent event) {
		// In admin mode a blank username is pre-filled with the configured prefix so the
		// administrator sees and can edit it, which is why normalizeUsername does not add the
		// prefix again in admin mode.
		if (isAdminMode() && StringUtils.isBlank(this.getUsername())) {

			this.setUsername(this.getConfigManager().getString("internal-users.prefix-for-usernames"));
		}
	}

    /**
     * Handle form submission to process registration or cancellation.
     */
    public void formSubmit(IRequestCycle cycle) {

        // The cancel path returns to the user list without validating or creating anything.
        if (this.isAdminMode() && !StringUtils.equalsIgnoreCase(getSelectedButton(), SUBMIT_VALUE_REGISTER)) {

            cycle.activate("UserList");
            return;
        }

        // The username is normalized before validation so the existence check and the account
        // creation both use the final name.
        String username = normalizeUsername(this.getUsername());
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        validateRegistrationForm(delegate, username);

        // Several errors may have been recorded, but only the first is shown to the user.
        if (delegate.getHasErrors()) {
            getPaperCutPage().addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // createInternalUser has already added its own error message when it returns null, so
        // nothing more is reported here.
        setUser(createInternalUser(username));
        if (getUser() == null) {
            return;
        }

        // The scan looks for an active job that arrived by email from the address just entered,
        // and the break after the first match means the user is added to the group at most once.
        // If the group does not exist, the user is simply not added.
        for (SpooledJob job : spooledJobManager.getActiveJobs()) {

            if (job.getOrigin() == SpooledJobOrigin.EMAIL_PRINTING
                    && job.getOriginEmail().equals(Optional.fromNullable(this.getEmail()))) {

                // user already has an email print job waiting, add them to the group of users who
				// have been created and were sent a print job via email
				final Group group = groupManager.getGroup("!!Email to Print Created Users!!");
				if (group != null) {
					groupManager.addUserToGroup(group, getUser());
				}
				break;
			}
		}

        // This must run after setUser and before the fields are cleared, because it formats the
        // message from the new user and reads the password, PIN and email.
        sendConfirmationEmailIfRequired();

        String loggedInUser = getPaperCutPage().getPaperCutVisit().getUserName();
        // An empty visit username means a visitor who is not logged in is self-registering, so the
        // log records the localized guest label instead.
        if (StringUtils.isBlank(loggedInUser)) {
			loggedInUser = Messages.getString(getClass(), "InternalUserRegistrationForm.guest");
		}

		this.applicationLogManager.logInfo(getClass(), "InternalUserRegistrationForm.registered-new-user", username,
				loggedInUser, cycle.getRequestContext().getRequest().getRemoteHost());

		// Clearing the inputs lets the form render empty after a successful registration, while
		// the created user stays set.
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
     * The input is trimmed, and a null becomes an empty string. In self-registration the trimmed
     * prefix is prepended, so prefix " ext- " and input " bob " give "ext-bob". In admin mode the
     * input is only trimmed.
     */
    private String normalizeUsername(String rawUsername) {
        String username = StringUtils.trimToEmpty(rawUsername);
        if (!this.isAdminMode()) {
            String usernamePrefix = this.getConfigManager().getString("internal-users.prefix-for-usernames");
            if (StringUtils.isNotBlank(usernamePrefix)) {
                username = StringUtils.trimToEmpty(usernamePrefix) + username;
            }
        }
        return username;
    }

    /**
     * Every failed check records its own error against the matching input, chosen by mode as the
     * "admin" or "user" component name, so several errors can be recorded in one pass.
     */
    private void validateRegistrationForm(ValidationDelegate delegate, String username) {
        // The match check runs only for a non-blank password, and a too-short or blank password is
        // reported later from the creation status.
        if (StringUtils.isNotBlank(this.getPassword()) && this.getPassword() != null
                && !this.getPassword().equals(this.getPasswordVerify())) {
            // Password verification
            delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputPasswordVerify" : "userInputPasswordVerify"));
            delegate.record(this.getMessage("error-passwords-dont-match"), ValidationConstraint.CONSISTENCY);
        }

        // PIN rules apply only when the form asks for a PIN, and a mismatch and an invalid PIN can
        // both be recorded.
        if (StringUtils.isNotBlank(this.getIDPIN()) && this.isRequestIDPIN()) {
            if (!this.getIDPIN().equals(this.getIDPINVerify())) {
                delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputIDPINVerify" : "userInputIDPINVerify"));
                delegate.record(this.getMessage("error-pins-dont-match"), ValidationConstraint.CONSISTENCY);
            }
            final CardPinValidity validity = ExtDeviceUtils.checkPinValidity(this.getIDPIN());
            if (!validity.isValid()) {
                delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputIDPIN" : "userInputIDPIN"));
                // The validity message is localized with the JVM default locale, not the request
                // locale.
                delegate.record(validity.getLocalizedName(Locale.getDefault()), ValidationConstraint.CONSISTENCY);
            }
        }

        // A blank username is not checked here and is left to the creation call.
        if (StringUtils.isNotBlank(username) && this.userManager.userExists(username)) {
            // User already exists
            delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputUsername" : "userInputUsername"));
            delegate.record(this.format("error-username-taken", username), ValidationConstraint.CONSISTENCY);
        }

        // A non-blank email is checked both for format and for uniqueness against other users, and
        // both errors are tagged EMAIL_FORMAT.
        if (StringUtils.isNotBlank(this.getEmail())) {
            // Check valid format
            if (!WebUtils.isValidEmailAddress(this.getEmail())) {
                delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputEmail" : "userInputEmail"));
                delegate.record(this.getMessages().getMessage("email-address-not-valid"),
                        ValidationConstraint.EMAIL_FORMAT);
            }
            // Check uniqueness
            if (!this.userManager.isEmailUnique(username, this.getEmail())) {
                delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputEmail" : "userInputEmail"));
                delegate.record(this.getMessages().getMessage("email-address-is-not-unique"),
                        ValidationConstraint.EMAIL_FORMAT);
            }
        } else if (this.getConfigManager().getBoolean("internal-users.self-registration.enable")
                && this.getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin") && !this.isAdminMode()) {
            // No email address, but one needed for PIN
            delegate.setFormComponent((IFormComponent) this.getComponent("userInputEmail"));
            delegate.record(this.getMessages().getMessage("email-address-is-blank-when-auto-assign-pin"),
                    ValidationConstraint.EMAIL_FORMAT);
        }

        // A non-blank card number must be unique and at least the configured length long. For
        // example, with a minimum of 6, the input "1234" records the too-short error.
        if (StringUtils.isNotBlank(this.getUserID())) {
            if (!this.userManager.isCardNumberUnique(username, this.getUserID())) {
                delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputUserID" : "userInputUserID"));
                delegate.record(this.getMessage("error-id-taken"), ValidationConstraint.CONSISTENCY);
            }
            if (this.getUserID().length() < this.getConfigManager().getInteger("user.card-id-min-length")) {
                delegate.setFormComponent((IFormComponent) this.getComponent(this.isAdminMode() ? "adminInputUserID" : "userInputUserID"));
                delegate.record(this.format("card-number-too-short",
                        this.getConfigManager().getInteger("user.card-id-min-length")), ValidationConstraint.CONSISTENCY);
            }
        }

        // An administrator cannot ask for a confirmation email while no SMTP server is configured.
        if (this.isAdminMode() && this.isSendEmailConfirmation()) {
            if (StringUtils.isEmpty(this.getConfigManager().getString("notify.smtp.server"))) {
                delegate.setFormComponent((IFormComponent) this.getComponent("adminInputEmailConfirmation"));
                delegate.record(this.getMessage("smtp-not-configured"), ValidationConstraint.CONSISTENCY);
            }
        }
    }

    /**
     * The card number and PIN are taken from the form when it requests them and are generated
     * otherwise. The method returns null for every status except SUCCESS, and any exception also
     * yields null with a generic error.
     */
    private User createInternalUser(String username) {
        User newUser = null;
        try {

            String cardIdNumber = this.isRequestUserID() ? this.getUserID() : this.internalUserManager.generateUniqueCardIDNumber();
            String pin = this.isRequestIDPIN() ? this.getIDPIN() : this.internalUserManager.generateCardPIN();
            // Ensure email confirm shows correct pin
            if (!this.isRequestIDPIN()) {
                this.setIDPIN(pin);
            }

            CreateInternalUserResponse r = this.internalUserManager.createInternalUser(username, this.getPassword(),
                    cardIdNumber, pin, this.getFullName(), this.getEmail(), this.isAdminMode());

            switch (r.getStatus()) {
                case SUCCESS:
                    // The user is loaded by the username from the response rather than the one
                    // that was requested.
                    newUser = this.userManager.getUser(r.getUsername());
                    break;
                case USERNAME_EXISTS:
                    this.getPaperCutPage().addErrorMessage(this.format("error-username-taken", username));
                    break;
                case PASSWORD_TOO_SHORT:
                    this.getPaperCutPage()
                            .addErrorMessage(this.getMessages()
                                    .format("error-password-too-short", this.getMinPasswordLength()));
                    break;
                case INVALID_USERNAME:
                    this.getPaperCutPage().addErrorMessage(this.format("error-invalid-username", username));
                    break;
                case CARD_NO_EXISTS:
                    this.getPaperCutPage().addErrorMessage(this.getMessage("error-id-taken"));
                    break;
                case CARD_NO_TOO_SHORT:
                    this.getPaperCutPage()
                                .addErrorMessage(
                                        this.format(
                                                "card-number-too-short",
                                                this.getConfigManager().getInteger(
                                                        "user.card-id-min-length")));
                    break;
                case EMAIL_EXISTS:
                    this.getPaperCutPage().addErrorMessage(this.getMessage("error-email-taken"));
                    break;
                // Any status not listed above gets a generic message and is logged with its value.
                default:
                    this.getPaperCutPage().addErrorMessage(this.getMessage("error-unknown"));
                    logger.error("Unable to create internal user. Status: " + r.getStatus());
                    break;
            }

        } catch (Exception e) {
            this.getPaperCutPage().addErrorMessage(this.getMessage("error-unknown"));
            logger.error("Error creating internal user: " + e.getMessage(), e);
        }
		return newUser;
	}

	/**
	 * Send confirmation email if one should be sent based on configuration and form settings.
	 */
	private void sendConfirmationEmailIfRequired() {
		// Check if a confirmation email is required
		if (this.isAdminMode()) {
			// In admin mode the checkbox alone decides whether an email is sent, while
			// self-registration depends on the configuration switch.
			if (!this.isSendEmailConfirmation()) {
				return;
			}
		} else if (!this.getConfigManager().getBoolean("internal-users.confirmation-email.enable")) {
			return;
		}

		// Validate Parameters
		String emailAddress = this.getEmail();
		// No email is sent without an address, even when confirmation is enabled.
		if (StringUtils.isBlank(emailAddress)) {
			return;
		}
		String template = this.getConfigManager().getLongString("internal-users.confirmation-email.template", "");

		final Map<String, Object> notificationData = new HashMap<>();
		notificationData.put("password", this.getPassword());
        // The PIN goes into the message only when it was auto-assigned or entered by an
        // administrator, so a PIN a visitor chose themselves is left out.
        if (this.getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin") || this.isAdminMode()) {
            notificationData.put("id_pin", this.getIDPIN());
        }

		// The message is built on the request thread while the form values are still set, and only
		// the sending is deferred.
		final String message = NotificationUtils.formatMessage(getConfigManager(), getCreditUtilities(), template,
				this.getUser(), notificationData);

		// Send in the background
		Runnables.startInDaemonThread("internal-user-notification-" + System.currentTimeMillis(), () -> {
			// Send failures on the daemon thread are only logged, and the user is never told about
			// them.
			try {
				logger.debug("Sending email notification to : {} ", emailAddress);
				notificationManager.sendEmailNotification(emailAddress, message, null);
			} catch (Exception e) {
				logger.error("Unable to send email notification : {} ", e.getMessage());
			}
		});
	}

	public boolean isUseUsernamePrefix() {
		// True whenever the configured prefix has non-whitespace content.
		return StringUtils.isNotBlank(getUsernamePrefix());
	}

	public String getUsernamePrefix() {
		return this.getConfigManager().getString("internal-users.prefix-for-usernames");
	}

	public boolean isEmailRequired() {
		// Email is never required in admin mode, and in self-registration it follows the
		// configuration.
		if (this.isAdminMode()) {
			return false;
		}
		boolean b = this.getConfigManager()
				.getBoolean("internal-users.self-registration.email-required");
		return b;
	}

    public boolean isRequestUserID() {
        // Administrators always enter a card number, while visitors are asked for one only when
        // auto-assignment is off.
        if (this.isAdminMode()) {
            return true;
        }
        return !this.getConfigManager().getBoolean("internal-users.self-registration.auto-assign-id");
    }

    public boolean isRequestIDPIN() {
        // Administrators always enter a PIN, while visitors are asked for one only when PIN
        // auto-assignment is off.
        if (this.isAdminMode()) {
            return true;
        }
        return !this.getConfigManager().getBoolean("internal-users.self-registration.auto-assign-pin");
    }

    public int getMinPasswordLength() {
        return this.internalUserManager.getMinPasswordLengthForUserCreation();
    }

    public int getMinUserIdLength() {
        if (this.isAdminMode()) {
            return this.getConfigManager().getInteger("user.card-id-min-length");
        }
        // Self-registration uses the larger of the two minimums, with a missing self-registration
        // value counting as 0. For example, a global 4 and a self-registration 6 give 6, while a
        // global 4 with no self-registration value gives 4.
        return Math.max(this.getConfigManager().getInteger("user.card-id-min-length"),
                this.getConfigManager().getInteger("internal-users.self-registration.min-user-id-length", 0));
    }

    public String getAdminCreateDescription() {
        return this.format("admin-create-desc", ApplicationInfo.getInstance().getApplicationName());
    }

	/**
	 * <p>
	 * Validates a 'digits-only' , if user desires.
	 * </p>
	 *
	 */
	public static class DigitsValidator extends StringValidator {

		/**
		 * Digits are required unless this is set to false.
		 */
		private boolean _isDigitsOnly = true;

		/**
		 * Validates that the input contains only digits, if required.
		 */
		@Override
		public Object toObject(IFormComponent field, String input) throws ValidatorException {
			// Not required and blank, return early
			if (!this.isRequired() && StringUtils.isBlank(input)) {
				// An optional field left blank is accepted as null before any other check.
				return null;
			}

			// The StringValidator checks run first and throw on failure, so the digit test only
			// sees input that passed them.
			Object o = super.toObject(field, input);

			if (isDigitsOnly()) {

				// Check input
				if (!Pattern.compile("\\d+").matcher(input).matches()) {
					throw new ValidatorException(
							Messages.getString(RegisterInternalUser.class, "RegisterInternalUser.must-be-numeric",
									field.getDisplayName()));
				}
			}
			return o;
		}

		/**
		 *
		 * @return true if the input must be only digits
		 */
		public boolean isDigitsOnly() {
			return _isDigitsOnly;
		}

		/**
		 *
		 * @param digitsOnly
		 *            set true if only digits are allowed
		 */
		public void setDigitsOnly(boolean digitsOnly) {
			this._isDigitsOnly = digitsOnly;
		}
	}
}
