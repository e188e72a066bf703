package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.InternalPasswordEncoder;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.scan.ScanCloudException;
import biz.brarorex.pcng.service.scan.ScanCloudService;
import biz.brarorex.pcng.web.Visit;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides a page for how registered users can alter their own options
 */
public abstract class UserOptions extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(UserOptions.class);
    /**
     * Derived from the class, so it always equals "UserOptions" and callers can activate the page
     * without repeating a literal.
     */
    public static final String PAGE_NAME = UserOptions.class.getSimpleName();

    /**
     * Stays null until pageBeginRender looks the user up; the listeners call getUser() without a
     * null check, so they rely on that lookup having run for the request.
     */
    @Nullable
    public abstract User getUser();

    public abstract void setUser(User value);

    /**
     * Token that the form sends back and that validateUniqueSessionID compares against the value
     * held by the session.
     */
    public abstract String getUniqueID();

    public abstract void setUniqueID(String value);

    public abstract String getPassword();

    public abstract void setPassword(String value);

    public abstract String getPasswordVerify();

    public abstract void setPasswordVerify(String value);

    public abstract String getNewCardIDNumber();

    public abstract void setNewCardIDNumber(String newCardNumber);

    public abstract String getNewCardIDNumberVerify();

    public abstract void setNewCardIDNumberVerify(String value);

    public abstract String getNewCardPin();

    public abstract void setNewCardPin(String value);

    public abstract String getNewCardPinVerify();

    public abstract void setNewCardPinVerify(String value);

    public abstract UserManager getUserManager();

    public abstract InternalUserManager getInternalUserManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract InternalPasswordEncoder getPasswordEncoder();

    /**
     * Any registered user may open the page; every change made here applies only to the user named
     * in the visit.
     */
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    /**
     * Runs at the start of each render and also when a form is rewound, which is why the steps
     * below test isRewinding.
     */
    public void pageBeginRender(PageEvent event) {

        // The user is looked up only when the property is empty, so a user already set for this
        // request is reused.
        if (getUser() == null) {
            String userName = ((Visit) getVisit()).getUserName();
            setUser(getUserManager().getUser(userName));
        }

        // Reset the card PIN values each time the screen goes onto rendering
        // but if arriving on this page as a response
        // to clicking 'Change PIN' button then keep current values
        if (!getRequestCycle().isRewinding()) {
            // Skipped while rewinding so the submitted PIN values reach changeCardPin; on ordinary
            // renders the PIN inputs always start blank.
            setNewCardPin(null);
            setNewCardPinVerify(null);
        }

        // Update UniqueID reference for Ajax calls to this page on the
        // "change" action
        // CSRF prevention
        // Set this only if we haven't just arrived back on this page from the
        // change PIN/card No. action method.
        if (!getRequestCycle().isRewinding()) {
            // Refreshed only on an ordinary render, so during a rewind the value that came back
            // with the form is the one the listener checks.
            setUniqueID(getPaperCutVisit().getSessionUniqueID());
        }

    }

    /**
     * Checks run in order: session ID, setting, PIN format, PIN match. The first failure adds a
     * message (the setting check returns silently) and returns without touching the user.
     */
    public void changeCardPin(IRequestCycle cycle) {

        if (!validateUniqueSessionID()) {
            // UniqueID mismatch, abort.
            return;
        }

        if (!canChangeCardPin()) {
            // Not allowed, abort
            return;
        }

        // Only the DIGITS_ONLY and TOO_SHORT results are rejected here; any other result from
        // checkPinValidity falls through to the match test.
        CardPinValidity valid = ExtDeviceUtils.checkPinValidity(getNewCardPin());
        if (valid == CardPinValidity.DIGITS_ONLY) {
            addErrorMessage(getMessage("pin-digits-only"));
            return;
        }

        if (valid == CardPinValidity.TOO_SHORT) {
            // The minimum length shown in the message is the fixed argument 4, not a configured
            // value.
            addErrorMessage(format("pin-too-short", 4));
            return;
        }

        // equals is called on the new PIN, so a null verify value simply counts as a mismatch.
        if (!getNewCardPin().equals(getNewCardPinVerify())) {
            addErrorMessage(getMessage("pins-dont-match"));
            return;
        }

        getUser().setCardPin(getNewCardPin());
        addStatusMessage(getMessage("success"));

        String userName = ((Visit) getVisit()).getUserName();
        logger.info("User '{}' updated their card/ID PIN.", userName);
    }

    /**
     * The label follows the auto-generate switch, because in that mode the button creates a number
     * instead of saving a typed one.
     */
    public String getChangeCardIDButtonLabel() {
        if (canAutoGenerateCardIDNumber()) {
            return getMessages().getMessage("generate-card-number");
        } else {
            return getMessages().getMessage("change-card-number");
        }
    }

    /**
     * Runs the session and config checks, then enforces a per-day change limit. It takes the new
     * number from the generator or the form, validates a typed number for uniqueness and minimum
     * length, and stores it in the primary or secondary slot. It then records the change time and
     * daily count in the user's attributes and saves the user.
     */
    public void changeCardIDNumber(IRequestCycle cycle) {

        if (!validateUniqueSessionID()) {
            // UniqueID mismatch, abort.
            return;
        }

        if (!canChangeCardIDNumber()) {
            // Not allowed, abort
            return;
        }

        String userName = ((Visit) getVisit()).getUserName();

        /*
         * See if the user has exceeded the allowed card ID change limit
         */
        Calendar now = Calendar.getInstance();
        // Both values live in the user's attributes across requests: how many changes were made
        // and when the last one happened. The count is only applied against the limit when that
        // time falls on today.
        int numChangedCardNumber = getUser().getAttributes().getInteger("num-times-user-changed-card-number-today", 0);
        Date cardNumberLastChangedDate = getUser().getAttributes().getDate("user-change-card-number-time", null);
        // When no last-change date is stored, this stays at the current time, so the later
        // same-day test is true and the count is not reset. Because the count defaults to 0, it is
        // then written as 1.
        Calendar cardNumberChangedTime = Calendar.getInstance();

        if (cardNumberLastChangedDate != null) {
            cardNumberChangedTime.setTime(cardNumberLastChangedDate);
            if (DateUtils.isSameDay(now, cardNumberChangedTime)) {
                // Worked example with the default limit of 3. If the last change was earlier today
                // and the count is 3, then 3 >= 3 and the change is refused. If the last change
                // was yesterday with a count of 3, the same-day test fails and the limit is not
                // applied.
                if (numChangedCardNumber >= getConfigManager().getInteger("user.can-change-card-id.num-times-per-day",
                    3)) {
                    addErrorMessage(getMessage("card-number-changed-too-many-times"));
                    return;
                }
            }
        }

        /*
         * Generate or validate the card ID number.
         */
        String newCardNumber = null;
        if (canAutoGenerateCardIDNumber()) {
            // Only the configured user.auto-generate-card-id.length is passed to the generator;
            // any typed value is ignored in this mode.
            newCardNumber =
                getUserManager().generateUniqueCardIDNumber(
                    getConfigManager().getInteger("user.auto-generate-card-id.length"));
        } else {
            newCardNumber = getNewCardIDNumber();
        }

        // Creating a new variable to mask the value of the card ID number in
        // logs and audit view when user.card-id-is-visible
        // key is set to false
        String newCardNumberForLogging = newCardNumber;
        // Masking replaces every character with an asterisk, so "123456" is logged as "******".
        // The unmasked number is still what gets stored on the user.
        if (newCardNumberForLogging != null && !getConfigManager().getBoolean("user.card-id-is-visible")) {
            newCardNumberForLogging = newCardNumberForLogging.replaceAll(".", "*");
        }

        // These checks look at the typed field rather than newCardNumber, so in auto-generate mode
        // with an empty field they are skipped. A blank typed value also skips both checks.
        if (StringUtils.isNotBlank(getNewCardIDNumber())) {
            if (!getUserManager().isCardNumberUnique(userName, getNewCardIDNumber())) {
                addErrorMessage(getMessage("card-number-is-not-unique"));
                getApplicationLogManager().logWarn(getClass(), "UserOptions.card-number-is-not-unique", userName,
                    newCardNumberForLogging);
                return;
            }

            // The length test comes after the uniqueness test, so a number that is both short and
            // a duplicate reports the duplicate error.
            if (getNewCardIDNumber().length() < getConfigManager().getInteger("user.card-id-min-length")) {
                addErrorMessage(format("card-number-too-short",
                    getConfigManager().getInteger("user.card-id-min-length")));
                return;
            }
        }

        /*
         * Set the card ID number.
         */
        if (StringUtils.isNotBlank(getCardIDNumberType())
                && getCardIDNumberType().equalsIgnoreCase("SECONDARY")) {
            // Only a type equal to SECONDARY, ignoring case, writes the second number. Anything
            // else, including the PRIMARY default, writes the first.
            getUser().setCardNumber2(newCardNumber);
            logger.info("User '{}' updated their Secondary card/ID number.", userName);
        } else {
            getUser().setCardNumber(newCardNumber);
            logger.info("User '{}' updated their Primary card/ID number.", userName);
        }

        getApplicationLogManager().logInfo(this.getClass(), "UserOptions.card-number-changed", userName,
            newCardNumberForLogging);

        /*
         * Save card ID changing details.
         */
        getUser().getAttributes().setDate("user-change-card-number-time", new Date());

        // First check if it was changed the same day
        if (!DateUtils.isSameDay(now, cardNumberChangedTime)) {
            // Wasn't? Reset the 'Num Times Changed' to 0 and set today's total
            // to 1
            numChangedCardNumber = 0;
        }

        // Add today's total onto this
        getUser().getAttributes().setInteger("num-times-user-changed-card-number-today", (numChangedCardNumber + 1));

        /*
         * Done!
         */
        getUserManager().saveUser(getUser());
        // saveUser runs just before this, so the new number, the change time and the updated count
        // are persisted in one save.
        addStatusMessage(getMessage("success-change-card-number"));

        // and lastly clear the field
        setNewCardIDNumber(null); // reset
    }

    /**
     * Checks run in this order: form validator errors, session token, equality of the two entries,
     * then the minimum length for this existing user. On success the encoded password is written
     * to the user's internal-password attribute and both inputs are cleared.
     */
    public void changePassword(IRequestCycle cycle) {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        if (!validateUniqueSessionID()) {
            // UniqueID mismatch, abort.
            return;
        }

        if (!StringUtils.equals(getPassword(), getPasswordVerify())) {
            delegate.setFormComponent((IFormComponent) getComponent("inputPasswordVerify"));
            // Recording the error against inputPasswordVerify lets the form mark that field, and
            // getFirstError then supplies the same text for the page-level message.
            delegate.record(getMessage("error-passwords-dont-match"), ValidationConstraint.CONSISTENCY);
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }
        final int minLength = getMinPasswordLength();
        // With a minimum of 8, a 7-character password that matches its verify copy is rejected
        // here, because the mismatch test has already passed.
        if (getPassword().length() < minLength) {
            logger.error("Failed to self-change password, minimum length should be {}", minLength);
            delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
            delegate.record(getMessages().format("error-password-too-short", minLength),
                ValidationConstraint.CONSISTENCY);
            addErrorMessage(getMessages().format("error-password-too-short", minLength));
            return;
        }

        // The encoder receives the user's numeric ID as a string alongside the plain password;
        // UserPasswordChange makes the same call.
        String encodedPassword = getPasswordEncoder().encode(String.valueOf(getUser().getId()), getPassword());
        getUser().getAttributes().setString("internal-password", encodedPassword);

        addStatusMessage(getMessage("update-password-success"));
        logger.info("User '{}' updated their password.", getUser().getUserName());
        // Both inputs are cleared so the next render starts empty.
        setPassword(null);
        setPasswordVerify(null);
    }

    /**
     * StringUtils.equals treats two nulls as equal and a null against a value as different. On a
     * mismatch the method adds an error and returns false, and every caller then stops without
     * changing anything.
     */
    private boolean validateUniqueSessionID() {

        // Check the uniqueID sent by the client matches the uniqueID
        // in the hidden PaperCutVisit bean
        // (makes a CSRF attack less easy)
        if (!StringUtils.equals(getPaperCutVisit().getSessionUniqueID(), getUniqueID())) {
            addErrorMessage("Invalid attempt to change PIN.");
            return false;
        }
        return true;
    }

    public boolean canChangeCardPin() {
        return getConfigManager().getBoolean("user.can-change-card-pin");
    }

    /**
     * Defaults to PRIMARY when the key is absent; callers compare the result ignoring case.
     */
    public String getCardIDNumberType() {
        return getConfigManager().getString("user.can-change-card-id-type",
            "PRIMARY");
    }

    public boolean canAutoGenerateCardIDNumber() {
        return getConfigManager().getBoolean("user.can-only-auto-generate-card-id");
    }

    /**
     * Uses the same SECONDARY test as changeCardIDNumber, so the number shown is the one that a
     * change would replace.
     */
    public String getCurrentCardIDNumber() {
        if (StringUtils.isNotBlank(getCardIDNumberType())
                && getCardIDNumberType().equalsIgnoreCase("SECONDARY")) {
            return getUser().getCardNumber2();
        }
        return getUser().getCardNumber();
    }

    /**
     * Falls back to the generic header when the configured label for the chosen slot is blank.
     * Otherwise, if the "change" message is "Change" and the label is "Badge", the header is
     * "Change Badge".
     */
    public String getCardIDNumberHeaderMsg() {
        if (getCardIDNumberType().equalsIgnoreCase("SECONDARY")) {
            if (StringUtils.isNotBlank(getConfigManager().getString("user.edit-card-no-2-msg"))) {
                return getMessage("change") + " " + getConfigManager().getString("user.edit-card-no-2-msg");
            }
        } else {
            if (StringUtils.isNotBlank(getConfigManager().getString("user.edit-card-no-1-msg"))) {
                return getMessage("change") + " " + getConfigManager().getString("user.edit-card-no-1-msg");
            }
        }
        return getMessage("change-card-number-header");
    }

    public boolean canChangeCardIDNumber() {
        return getConfigManager().getBoolean("user.can-change-card-id");
    }

    public boolean canViewEmailAddress() {
        return false;
    }

    /**
     * Returns false when there is no user or the user is not internal, whatever the internal-users
     * setting says.
     */
    public boolean canChangePassword() {
        User user = getUser();
        return user != null && user.isInternal() && getConfigManager().getBoolean("internal-users.user-can-change-password");
    }

    //
    // For the 'experimental' Scan to me without email feature
    //

    public boolean canDeleteScanCloudAuth() {
        // Defaults to false when the experimental key is not set.
        return getConfigManager().getBooleanWithDefault("system.scan.cloud.verify-registered-email.experimental", false);
    }

    private ScanCloudService scanCloudService;

    @Autowired
    public void setScanCloudService(final ScanCloudService scanCloudService) {
        this.scanCloudService = scanCloudService;
    }

    /**
     * Removes the authorisation for the current user's name only. A ScanCloudException is logged,
     * and no message is shown on the page.
     */
    public void deleteScanCloudAuth(IRequestCycle cycle) {
        final User user = getUser();
        try {
            scanCloudService.deleteAuth(Collections.singletonList(user.getUserName()));
        } catch (ScanCloudException e) {
            logger.error("failed to delete scan cloud auth", e);
        }
    }

    /**
     * The minimum is decided by the internal user manager for this particular user; changePassword
     * compares against it.
     */
    public int getMinPasswordLength() {
        return getInternalUserManager().getMinPasswordLengthForExistingUser(getUser());
    }

}
