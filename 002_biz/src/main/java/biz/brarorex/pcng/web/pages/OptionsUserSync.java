/*
 * Backs a Tapestry options page for user sign-in and internal user settings, keeping its values in
 * abstract page properties that are mirrored to ConfigManager keys. On a normal render,
 * pageBeginRender copies stored values into the properties. If the self-registration link text or
 * the confirmation email template is blank, it first writes a localized default back to config. On
 * submit, consistency rules are checked through the form's validation delegate, and every setting
 * is written back only if no error was recorded. A submit tagged "upload" skips all of that and
 * saves only the Google sign-in flag. The Google client secret file itself is saved, deleted or
 * checked through the injected GoogleLoginConfig.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.NewUserManagementSchemeEnum;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginConfig;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.NamedBooleanPropertySelectionModel;

import com.papercut.server.lang.service.ServiceException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.request.IUploadFile;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OptionsUserSync extends OptionsPage implements PageRenderListener {

    public static final String PAGE_NAME = OptionsUserSync.class.getSimpleName();

    private final static Logger logger = LoggerFactory.getLogger(OptionsUserSync.class);

    /**
     * Injected by Spring through the setter below. The upload, delete and file-exists methods all
     * use it to reach the client secret file.
     */
    private GoogleLoginConfig googleLoginConfig;
    /**
     * Plain field rather than an abstract page property; it holds the uploaded file for the
     * current request and is null when none was sent.
     */
    private IUploadFile googleSSOClientSecretFile;

    public abstract boolean isGoogleSSOEnabled();

    public abstract void setGoogleSSOEnabled(boolean googleSSOEnabled);

    @Nullable
    public IUploadFile getGoogleSSOClientSecretFile() {
        return googleSSOClientSecretFile;
    }

    public void setGoogleSSOClientSecretFile(IUploadFile googleSSOClientSecretFile) {
        this.googleSSOClientSecretFile = googleSSOClientSecretFile;
    }

    public abstract String getGoogleSSOErrMsg();

    public abstract void setGoogleSSOErrMsg(String googleSSOErrMsg);

    public abstract String getGoogleSSOWarnMsg();

    public abstract void setGoogleSSOWarnMsg(String googleSSOWarnMsg);

    public abstract boolean isMicrosoftSSOEnabled();

    public abstract void setMicrosoftSSOEnabled(boolean microsoftSSOEnabled);

    public abstract String getAADTenantID();

    public abstract void setAADTenantID(String aadTenantID);

    public abstract String getAADAppID();

    public abstract void setAADAppID(String aadAppID);

    /**
     * Submit writes the scheme only when this is non-null, so a null selection leaves the stored
     * "user.creation.scheme" unchanged.
     */
    @Nullable
    public abstract NewUserManagementSchemeEnum getNewUserManagementScheme();

    public abstract void setNewUserManagementScheme(NewUserManagementSchemeEnum newUserManagementScheme);

    public abstract boolean isEnableInternalUsers();

    public abstract void setEnableInternalUsers(boolean enableInternalUsers);

    public abstract boolean isEnableInternalUsersSelfReg();

    public abstract void setEnableInternalUsersSelfReg(boolean enableInternalUsersSelfReg);

    public abstract boolean isEnableInternalUsersSelfRegLinks();

    public abstract void setEnableInternalUsersSelfRegLinks(boolean enableInternalUsersSelfRegLinks);

    public abstract String getInternalUsersSelfRegLinkText();

    public abstract void setInternalUsersSelfRegLinkText(String internalUsersSelfRegLinkText);

    public abstract String getInternalUsersSelfRegInstructions();

    public abstract void setInternalUsersSelfRegInstructions(String internalUsersSelfRegInstructions);

    public abstract boolean isInternalUsersSelfRegEmailRequired();

    public abstract void setInternalUsersSelfRegEmailRequired(boolean internalUsersSelfRegEmailRequired);

    /**
     * This flag and the PIN flag below are the inverse of the stored "auto-assign" keys: choosing
     * your own ID means auto-assign-id is false.
     */
    public abstract boolean isInternalUsersSelfRegChooseOwnID();

    public abstract void setInternalUsersSelfRegChooseOwnID(boolean internalUsersSelfRegChooseOwnID);

    public abstract boolean isInternalUsersSelfRegChooseOwnPIN();

    public abstract void setInternalUsersSelfRegChooseOwnPIN(boolean internalUsersSelfRegChooseOwnPIN);

    public abstract boolean isEnableInternalUsersConfirmEmail();

    public abstract void setEnableInternalUsersConfirmEmail(boolean enableInternalUsersConfirmEmail);

    public abstract String getInternalUsersConfirmEmailTemplate();

    public abstract void setInternalUsersConfirmEmailTemplate(String internalUsersConfirmEmailTemplate);

    public abstract String getInternalUsersNamePrefix();

    public abstract void setInternalUsersNamePrefix(String internalUsersNamePrefix);

    public abstract GroupManager getGroupManager();

    /**
     * Compared case-insensitively with "upload" in submit to tell a file-upload submit from a
     * normal save.
     */
    public abstract String getSubmitTag();

    @Autowired
    public void setGoogleLoginConfig(GoogleLoginConfig googleLoginConfig) {
        this.googleLoginConfig = googleLoginConfig;
    }


    /**
     * Runs only when the cycle is not rewinding, so values posted by the form are not overwritten
     * with stored config during submit processing.
     */
    @Override
    public void pageBeginRender(PageEvent event) {
        if (!getRequestCycle().isRewinding()) {
            ConfigManager cm = getConfigManager();
            setGoogleSSOEnabled(cm.getBoolean("auth.web-login.google-sign-in.enabled"));
            populateMicrosoftSSOSettings();
            setNewUserManagementScheme(NewUserManagementSchemeEnum.getEnum(cm.getString("user.creation.scheme")));
            setEnableInternalUsers(cm.getBoolean("internal-users.enable"));
            setInternalUsersNamePrefix(cm.getString("internal-users.prefix-for-usernames"));
            setEnableInternalUsersSelfReg(cm.getBoolean("internal-users.self-registration.enable"));
            setEnableInternalUsersSelfRegLinks(cm.getBoolean("internal-users.self-registration.advertise-links"));
            String internalUsersSelfRegLinkText = cm.getString("internal-users.self-registration.link-text");
            // A blank stored link text is replaced by the localized default and persisted, so
            // later renders read the saved text instead of falling back again.
            if (StringUtils.isBlank(internalUsersSelfRegLinkText)) {
                internalUsersSelfRegLinkText = getMessage("internal-users-self-reg-link-text");
                cm.setString("internal-users.self-registration.link-text", internalUsersSelfRegLinkText);
            }
            setInternalUsersSelfRegLinkText(internalUsersSelfRegLinkText);
            // Missing instructions come back as the empty string passed here as the default.
            setInternalUsersSelfRegInstructions(cm.getLongString("internal-users.self-registration.instructions",
                                                                 ""));
            setInternalUsersSelfRegEmailRequired(cm.getBoolean("internal-users.self-registration.email-required"));
            // Example: auto-assign-id stored as true gives ChooseOwnID false on the page.
            setInternalUsersSelfRegChooseOwnID(!cm.getBoolean("internal-users.self-registration.auto-assign-id"));
            setInternalUsersSelfRegChooseOwnPIN(!cm.getBoolean("internal-users.self-registration.auto-assign-pin"));
            setEnableInternalUsersConfirmEmail(cm.getBoolean("internal-users.confirmation-email.enable"));
            String internalUsersConfirmMsg = cm.getLongString("internal-users.confirmation-email.template", "");
            // Same defaulting as the link text, but stored through setLongString to match how the
            // template is read.
            if (StringUtils.isBlank(internalUsersConfirmMsg)) {
                internalUsersConfirmMsg = getMessage("internal-users-confirm-msg");
                cm.setLongString("internal-users.confirmation-email.template", internalUsersConfirmMsg);
            }
            setInternalUsersConfirmEmailTemplate(internalUsersConfirmMsg);
        }
    }


    /**
     * SMTP counts as enabled only when the server setting has non-whitespace text; a value of "
     * " is treated as not set.
     */
    public boolean isSmtpEnabled() {
        return StringUtils.isNotBlank(getConfigManager().getString("notify.smtp.server"));
    }

    /**
     * Validates first, then saves SSO settings followed by the internal user settings; a recorded
     * error stops the save entirely.
     */
    public void submit(IRequestCycle cycle) {
        // An upload submit saves only the Google enabled flag, which may delete the secret file,
        // and skips validation and all other settings.
        if ("upload".equalsIgnoreCase(getSubmitTag())) {
            saveGoogleSSOSettings();
            return;
        }
        ConfigManager cm = getConfigManager();

        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        // Confirmation emails need a mail server, but this is checked only while internal users
        // are enabled.
        if (!isSmtpEnabled() && isEnableInternalUsers() && isEnableInternalUsersConfirmEmail()) {
            delegate.setFormComponent((IFormComponent) getComponent("enableInternalUsersConfirmEmail"));
            delegate.record(getMessage("error-notif-require-smtp"), ValidationConstraint.CONSISTENCY);
        }

        // When self-registration auto-assigns PINs, users must get a confirmation email and must
        // supply an address. Example: internal users on, self-registration on, choose own PIN off,
        // email required off records this error.
        if (shouldEnableInternalUserConfirmationEmail() && (!isEnableInternalUsersConfirmEmail() || !isInternalUsersSelfRegEmailRequired())) {
            delegate.setFormComponent((IFormComponent) getComponent("enableInternalUsersConfirmEmail"));
            delegate.record(getMessage("error-random-pin-requires-email"), ValidationConstraint.CONSISTENCY);
        }

        // Only the first recorded error is shown, and nothing is written to config.
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        saveGoogleSSOSettings();
        saveMicrosoftSSOSettings();
        if (getNewUserManagementScheme() != null) {
            cm.setString("user.creation.scheme", getNewUserManagementScheme().getName());
        }
        cm.setBoolean("internal-users.enable", isEnableInternalUsers());
        cm.setString("internal-users.prefix-for-usernames", getInternalUsersNamePrefix());
        cm.setBoolean("internal-users.self-registration.enable", isEnableInternalUsersSelfReg());
        cm.setBoolean("internal-users.self-registration.advertise-links", isEnableInternalUsersSelfRegLinks());
        cm.setString("internal-users.self-registration.link-text", getInternalUsersSelfRegLinkText());
        cm.setLongString("internal-users.self-registration.instructions",
                         getInternalUsersSelfRegInstructions());
        cm.setBoolean("internal-users.self-registration.email-required",
                      isInternalUsersSelfRegEmailRequired());
        // Page flags are inverted back into the stored auto-assign keys, mirroring
        // pageBeginRender.
        cm.setBoolean("internal-users.self-registration.auto-assign-id", !isInternalUsersSelfRegChooseOwnID());
        cm.setBoolean("internal-users.self-registration.auto-assign-pin", !isInternalUsersSelfRegChooseOwnPIN());
        cm.setBoolean("internal-users.confirmation-email.enable",
                      isEnableInternalUsersConfirmEmail());
        cm.setLongString("internal-users.confirmation-email.template",
                         getInternalUsersConfirmEmailTemplate());
        addStatusMessage(getMessage("save-success"));
    }

    /**
     * Selecting on-demand user creation is offered only when the UPN is not used as the username.
     */
    public boolean isOnDemandUserCreationSelectionEnabled() {
        return !getConfigManager().getBoolean("user-source.ad.upn-as-username");
    }

    public IPropertySelectionModel getNewUserManagementSchemeModel() {
        return new LocalizedEnumPropertySelectionModel(NewUserManagementSchemeEnum.getEnumList(), getLocale());
    }

    /**
     * Labels come from localized messages; setFalseComesFirst(false) places the true option ahead
     * of the false one.
     */
    public IPropertySelectionModel getEnableInternalUsersSelfRegModel() {
        NamedBooleanPropertySelectionModel model =
                new NamedBooleanPropertySelectionModel(getMessage("InternalUserCreationAccess.admins"),
                                                       getMessage("InternalUserCreationAccess.users"));
        model.setFalseComesFirst(false);
        return model;
    }

    /**
     * Card PIN options follow the external device integration flag.
     */
    public boolean isCardPinsEnabled() {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    /**
     * Not reached from submit. A missing or zero-size upload only sets a warning and leaves any
     * existing secret file in place.
     */
    public void uploadGoogleSSOClientSecretFile(IRequestCycle cycle) {
        //  Google client secret JSON file upload is null or empty:
        if (getGoogleSSOClientSecretFile() == null || getGoogleSSOClientSecretFile().getSize() <= 0) {
            logger.debug("Empty Google SSO client secret file.");
            setGoogleSSOWarnMsg(getMessage("google-sso-failure-msg-not-overwritten"));
            return;
        }

        logger.debug("Uploading Google SSO client secret file...");
        try {
            // The uploaded stream is handed straight to GoogleLoginConfig, which is responsible
            // for writing the file.
            googleLoginConfig.saveClientSecretFile(getGoogleSSOClientSecretFile().getStream());
            logger.debug("Google SSO client secret file uploaded.");
        }
        //  Client secret JSON file upload failed. Outputting an error message to indicate the operation is failed:
        catch (ServiceException e) {
            logger.error("Failed to upload Google SSO client secret file: {}", String.valueOf(e));
            // A failure is classed by comparing the exception message with the NOT_OVERWRITTEN
            // status name. That case gives a warning, and any other failure gives an error
            // message.
            if (e.getMessage().equals(GoogleLoginConfig.FailStatus.NOT_OVERWRITTEN.toString())) {
                setGoogleSSOWarnMsg(getMessage("google-sso-failure-msg-not-overwritten"));
            } else {
                setGoogleSSOErrMsg(getMessage("google-sso-failure-msg"));
            }
        }
    }

    /**
     * True only when internal users and self-registration are both on and PINs are auto-assigned;
     * submit uses this to require confirmation emails.
     */
    private boolean shouldEnableInternalUserConfirmationEmail() {
        return isEnableInternalUsers() && isEnableInternalUsersSelfReg() && !isInternalUsersSelfRegChooseOwnPIN();
    }

    /**
     * Always stores the enabled flag. Disabling Google sign-in also removes the client secret
     * file, and a failed removal is only logged, so the save still reports success.
     */
    private void saveGoogleSSOSettings() {
        ConfigManager cm = getConfigManager();
        cm.setBoolean("auth.web-login.google-sign-in.enabled", isGoogleSSOEnabled());
        if (!isGoogleSSOEnabled()) {
            try {
                googleLoginConfig.deleteClientSecretFile();
            }
            //  Client secret file deletion fail, just log and no error message output:
            catch (ServiceException e) {
                logger.debug("Failed to delete the existing Google SSO client secret file {}.", String.valueOf(e));
            }
        }
    }

    /**
     * Checks the file system on every call, so the page reflects the file's current presence
     * rather than a cached state.
     */
    public boolean isGoogleSSOClientSecretFileExist() {
        return googleLoginConfig.getClientSecretFilePath().toFile().exists();
    }

    /**
     * Stores the Microsoft sign-in flag, tenant ID and app ID exactly as entered, with no checks
     * in this method.
     */
    private void saveMicrosoftSSOSettings() {
        ConfigManager cm = getConfigManager();
        logger.debug("Saving AAD user auth settings");
        cm.setBoolean("auth.web-login.microsoft-sign-in.enabled", isMicrosoftSSOEnabled());
        cm.setString("azure-ad-tenant-id-user-auth", getAADTenantID());
        cm.setString("azure-ad-app-id-user-auth", getAADAppID());
    }

    /**
     * Counterpart of saveMicrosoftSSOSettings, called from pageBeginRender to fill the same three
     * properties from the same keys.
     */
    private void populateMicrosoftSSOSettings() {
        ConfigManager cm = getConfigManager();
        setMicrosoftSSOEnabled(cm.getBoolean("auth.web-login.microsoft-sign-in.enabled"));
        setAADTenantID(cm.getString("azure-ad-tenant-id-user-auth"));
        setAADAppID(cm.getString("azure-ad-app-id-user-auth"));
    }
}
