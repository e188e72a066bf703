/*
 * Backs the user and authentication options page. It loads settings from ConfigManager into page
 * properties on render and writes them back on submit, and it lists SAML SSO configurations
 * through a lazily created SsoTableModel. pageBeginRender copies the Google and Microsoft sign-in
 * flags, the new-user scheme, the internal-user and self-registration options and the unified-auth
 * flag into properties; a blank link text or confirmation template is seeded from localized
 * messages. submit either saves only the Google flag, for the upload tag, or checks cross-field
 * rules and then saves every property. The add and edit listeners hand over to the OptionsSsoSaml2
 * page, while delete acts here and re-renders with a status message.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.NewUserManagementSchemeEnum;
import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.SsoManager;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginConfig;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.NamedBooleanPropertySelectionModel;

import com.papercut.server.lang.service.ServiceException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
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

public abstract class OptionsUserSync
        extends OptionsPage implements PageRenderListener {

    public static final String PAGE_NAME = OptionsUserSync.class.getSimpleName();

    private final static Logger logger = LoggerFactory.getLogger(OptionsUserSync.class);
    /**
     * Injected by Spring through its setter; used to save, delete and locate the Google client
     * secret file.
     */
    private GoogleLoginConfig googleLoginConfig;
    public abstract boolean isGoogleSSOEnabled();

    public abstract void setGoogleSSOEnabled(boolean enabled);

    /**
     * Holds the uploaded client secret file for the upload listener; null when nothing was
     * uploaded.
     */
    private IUploadFile googleSSOClientSecretFile;

    @Nullable
    public IUploadFile getGoogleSSOClientSecretFile() {
        return googleSSOClientSecretFile;
    }

    public void setGoogleSSOClientSecretFile(IUploadFile googleSSOClientSecretFile) {
        this.googleSSOClientSecretFile = googleSSOClientSecretFile;
    }

    /**
     * Created once in pageBeginRender and reused by later renders while it stays set.
     */
    private IBasicTableModel tableModelSso;

    public void setTableModelSso(IBasicTableModel tableModelSso) {
        this.tableModelSso = tableModelSso;
    }

    public IBasicTableModel getTableModelSso() {
        return tableModelSso;
    }

    public abstract String getGoogleSSOErrMsg();
    public abstract void setGoogleSSOErrMsg(String googleSSOErrMsg);
    public abstract String getGoogleSSOWarnMsg();
    public abstract void setGoogleSSOWarnMsg(String googleSSOWarnMsg);

    public abstract boolean isMicrosoftSSOEnabled();
    public abstract void setMicrosoftSSOEnabled(boolean microsoftSSOEnabled);

    public abstract String getAADTenantID();
    public abstract void setAADTenantID(String AADTenantID);

    public abstract String getAADAppID();
    public abstract void setAADAppID(String AADAppID);

    @Nullable
    public abstract NewUserManagementSchemeEnum getNewUserManagementScheme();

    public abstract void setNewUserManagementScheme(NewUserManagementSchemeEnum newUserManagementSchemeEnum);

    public abstract boolean isEnableInternalUsers();
    public abstract void setEnableInternalUsers(boolean enabled);

    public abstract boolean isEnableInternalUsersSelfReg();
    public abstract void setEnableInternalUsersSelfReg(boolean enabled);

    public abstract boolean isEnableInternalUsersSelfRegLinks();
    public abstract void setEnableInternalUsersSelfRegLinks(boolean enabled);

    public abstract String getInternalUsersSelfRegLinkText();
    public abstract void setInternalUsersSelfRegLinkText(String text);

    public abstract String getInternalUsersSelfRegInstructions();
    public abstract void setInternalUsersSelfRegInstructions(String text);

    public abstract boolean isInternalUsersSelfRegEmailRequired();
    public abstract void setInternalUsersSelfRegEmailRequired(boolean required);

    public abstract boolean isInternalUsersSelfRegChooseOwnID();
    public abstract void setInternalUsersSelfRegChooseOwnID(boolean choose);

    public abstract boolean isInternalUsersSelfRegChooseOwnPIN();
    public abstract void setInternalUsersSelfRegChooseOwnPIN(boolean choose);

    public abstract boolean isEnableInternalUsersConfirmEmail();
    public abstract void setEnableInternalUsersConfirmEmail(boolean enabled);

    public abstract String getInternalUsersConfirmEmailTemplate();
    public abstract void setInternalUsersConfirmEmailTemplate(String template);

    public abstract String getInternalUsersNamePrefix();
    public abstract void setInternalUsersNamePrefix(String namePrefix);

    public abstract boolean isUnifiedAuthEnabled();
    public abstract void setUnifiedAuthEnabled(boolean enabled);

    public abstract GroupManager getGroupManager();

    public abstract SsoManager getSsoManager();

    public abstract String getSubmitTag();

    @Autowired
    public void setGoogleLoginConfig(GoogleLoginConfig googleLoginConfig) {
        this.googleLoginConfig = googleLoginConfig;
    }

    public void pageBeginRender(PageEvent event) {

        // Built regardless of rewinding, so the SSO table has a model on both passes.
        if (getTableModelSso() == null) {
            setTableModelSso(new SsoTableModel(getSsoManager()));
        }

        // Settings are loaded from configuration only on a render pass, not while a submitted form
        // is rewound.
        if (!getRequestCycle().isRewinding()) {
            final ConfigManager cm = getConfigManager();

            setGoogleSSOEnabled(cm.getBoolean("auth.web-login.google-sign-in.enabled"));

            populateMicrosoftSSOSettings();

            // getEnum converts the stored scheme name. The property is nullable, and submit leaves
            // the stored scheme unchanged when it is null.
            setNewUserManagementScheme(NewUserManagementSchemeEnum.getEnum(cm.getString("user.creation.scheme")));

            setEnableInternalUsers(cm.getBoolean("internal-users.enable"));
            setInternalUsersNamePrefix(cm.getString("internal-users.prefix-for-usernames"));
            setEnableInternalUsersSelfReg(cm.getBoolean("internal-users.self-registration.enable"));
            setEnableInternalUsersSelfRegLinks(cm.getBoolean("internal-users.self-registration.advertise-links"));

            String internalUsersSelfRegLinkText = cm.getString("internal-users.self-registration.link-text");
            // A blank link text is replaced by the localized default and written back to
            // configuration at once, so the stored value is filled even if the form is never
            // submitted.
            if (StringUtils.isBlank(internalUsersSelfRegLinkText)) {
                internalUsersSelfRegLinkText = getMessage("internal-users-self-reg-link-text");
                cm.setString("internal-users.self-registration.link-text", internalUsersSelfRegLinkText);
            }
            setInternalUsersSelfRegLinkText(internalUsersSelfRegLinkText);

            setInternalUsersSelfRegInstructions(cm.getLongString("internal-users.self-registration.instructions", ""));

            setInternalUsersSelfRegEmailRequired(cm.getBoolean("internal-users.self-registration.email-required"));
            // The stored flags mean auto-assign, so they are inverted into choose-own, and submit
            // inverts them back. For example, auto-assign-pin=true shows choose-own-PIN unchecked.
            setInternalUsersSelfRegChooseOwnID(!cm.getBoolean("internal-users.self-registration.auto-assign-id"));
            setInternalUsersSelfRegChooseOwnPIN(!cm.getBoolean("internal-users.self-registration.auto-assign-pin"));
            setEnableInternalUsersConfirmEmail(cm.getBoolean("internal-users.confirmation-email.enable"));

            String internalUsersConfirmMsg = cm.getLongString("internal-users.confirmation-email.template", "");
            // Same seeding as the link text: a blank template is replaced by the localized message
            // and stored immediately.
            if (StringUtils.isBlank(internalUsersConfirmMsg)) {
                internalUsersConfirmMsg = getMessage("internal-users-confirm-msg");
                cm.setLongString("internal-users.confirmation-email.template", internalUsersConfirmMsg);
            }
            setInternalUsersConfirmEmailTemplate(internalUsersConfirmMsg);

            setUnifiedAuthEnabled(cm.getBoolean("auth.unified.enabled"));

        }

    }

    /**
     * Delegates to the SAML page, which clears its Sso and activates itself.
     */
    public void addSso(IRequestCycle cycle) {
        ((OptionsSsoSaml2)cycle.getPage(OptionsSsoSaml2.PAGE_NAME)).addSso();
    }

    public void editSso(IRequestCycle cycle) {
        // The listener expects the SSO id as the first service parameter, boxed as a Long.
        Long ssoId = (Long) cycle.getServiceParameters()[0];
        logger.debug("Selected to edit sso id: {}", ssoId);
        ((OptionsSsoSaml2)cycle.getPage(OptionsSsoSaml2.PAGE_NAME)).editSso(ssoId);
    }

    public void deleteSso(IRequestCycle cycle) {
        Long ssoId = (Long) cycle.getServiceParameters()[0];
        logger.debug("Selected to delete sso id: {}", ssoId);
        Sso sso = getSsoManager().getSsoById(ssoId);
        // An id with no matching record is only logged at debug level; no message is shown to the
        // user.
        if (sso == null) {
            logger.debug("Attempted to delete unknown sso id: {}", ssoId);
        } else {
            getSsoManager().deleteSso(sso);
            addStatusMessage(getMessage("sso-deleted"));
        }
    }

    public String getSsoStatus(boolean enabled) {
       return enabled ? getMessage("generic-sso-status-enabled") : getMessage("generic-sso-status-disabled");
    }

    /**
     * Email is counted as available when an SMTP server name is configured; a blank name means it
     * is not.
     */
    public boolean isSmtpEnabled() {
        return StringUtils.isNotBlank(getConfigManager().getString("notify.smtp.server"));
    }

    /**
     * An "upload" submit tag saves only the Google sign-in flag and returns, skipping validation
     * and all other settings.
     */
    public void submit(IRequestCycle cycle) {
        if ("upload".equalsIgnoreCase(getSubmitTag())) {
            saveGoogleSSOSettings();
            return;
        }
        ConfigManager cm = getConfigManager();
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // Confirmation emails need SMTP, so enabling them for internal users with no server
        // configured records a consistency error against the confirmation checkbox.
        if (!isSmtpEnabled() && isEnableInternalUsers() && isEnableInternalUsersConfirmEmail()) {
            delegate.setFormComponent((IFormComponent) getComponent("enableInternalUsersConfirmEmail"));
            delegate.record(getMessage("error-notif-require-smtp"), ValidationConstraint.CONSISTENCY);
        }
        // When self-registered users cannot choose their own PIN, both the confirmation email and
        // a required email address must be on. For example, self-registration on, choose-own-PIN
        // off and email required off fails here.
        if (shouldEnableInternalUserConfirmationEmail() && (!isEnableInternalUsersConfirmEmail() || !isInternalUsersSelfRegEmailRequired())) {
            delegate.setFormComponent((IFormComponent) getComponent("enableInternalUsersConfirmEmail"));
            delegate.record(getMessage("error-random-pin-requires-email"), ValidationConstraint.CONSISTENCY);
        }
        // Any error stops the submit before the first write, so a rejected submit leaves all
        // configuration unchanged.
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }
        saveGoogleSSOSettings();
        saveMicrosoftSSOSettings();
        // A null scheme, meaning nothing selected, leaves the stored scheme as it was.
        if (getNewUserManagementScheme() != null) {
            cm.setString("user.creation.scheme", getNewUserManagementScheme().getName());
        }
        cm.setBoolean("internal-users.enable" ,isEnableInternalUsers());
        cm.setString("internal-users.prefix-for-usernames", getInternalUsersNamePrefix());
        cm.setBoolean("internal-users.self-registration.enable" ,isEnableInternalUsersSelfReg());
        cm.setBoolean("internal-users.self-registration.advertise-links" ,isEnableInternalUsersSelfRegLinks());
        cm.setString("internal-users.self-registration.link-text" ,getInternalUsersSelfRegLinkText());
        cm.setLongString("internal-users.self-registration.instructions", getInternalUsersSelfRegInstructions());
        cm.setBoolean("internal-users.self-registration.email-required" ,isInternalUsersSelfRegEmailRequired());
        // The choose-own properties are inverted back into the stored auto-assign keys, mirroring
        // pageBeginRender.
        cm.setBoolean("internal-users.self-registration.auto-assign-id", !isInternalUsersSelfRegChooseOwnID());
        cm.setBoolean("internal-users.self-registration.auto-assign-pin", !isInternalUsersSelfRegChooseOwnPIN());
        cm.setBoolean("internal-users.confirmation-email.enable", isEnableInternalUsersConfirmEmail());
        cm.setLongString("internal-users.confirmation-email.template", getInternalUsersConfirmEmailTemplate());
        cm.setBoolean("auth.unified.enabled" ,isUnifiedAuthEnabled());
        addStatusMessage(getMessage("save-success"));
    }

    public boolean isOnDemandUserCreationSelectionEnabled() {
        // On-demand user creation can be selected only while the user-source.ad.upn-as-username
        // setting is off.
        return !getConfigManager().getBoolean("user-source.ad.upn-as-username");
    }

    public IPropertySelectionModel getNewUserManagementSchemeModel() {
        return new LocalizedEnumPropertySelectionModel(
                NewUserManagementSchemeEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getEnableInternalUsersSelfRegModel() {
        NamedBooleanPropertySelectionModel model = new NamedBooleanPropertySelectionModel(getMessage("InternalUserCreationAccess.admins"),getMessage("InternalUserCreationAccess.users")
        );
        // With false-first turned off, the true option is listed first in the selection.
        model.setFalseComesFirst(false);
        return model;
    }

    public boolean isCardPinsEnabled() {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    /**
     * Saves the uploaded client secret through GoogleLoginConfig when the file is non-empty. A
     * ServiceException whose message equals the NOT_OVERWRITTEN status becomes a warning, and any
     * other becomes an error. An absent or zero-byte upload also gives the not-overwritten
     * warning.
     */
    public void uploadGoogleSSOClientSecretFile(IRequestCycle cycle) {
        if (getGoogleSSOClientSecretFile() != null && getGoogleSSOClientSecretFile().getSize() > 0) {
            logger.debug("Uploading Google SSO client secret file...");
            try {
                googleLoginConfig.saveClientSecretFile(getGoogleSSOClientSecretFile().getStream());
                logger.debug("Google SSO client secret file uploaded.");
            } catch (ServiceException e) {
                logger.error("Failed to upload Google SSO client secret file: {}", String.valueOf(e));
                if (e.getMessage().equals(GoogleLoginConfig.FailStatus.NOT_OVERWRITTEN.toString())) {
                    setGoogleSSOWarnMsg(getMessage("google-sso-failure-msg-not-overwritten"));
                } else {
                    setGoogleSSOErrMsg(getMessage("google-sso-failure-msg"));
                }
            }
        } else {
            logger.debug("Empty Google SSO client secret file.");
            setGoogleSSOWarnMsg(getMessage("google-sso-failure-msg-not-overwritten"));
        }
    }

    /**
     * True only when internal users and self-registration are both enabled and users cannot pick
     * their own PIN.
     */
    private boolean shouldEnableInternalUserConfirmationEmail() {
        return isEnableInternalUsers() && isEnableInternalUsersSelfReg() && !isInternalUsersSelfRegChooseOwnPIN();
    }

    /**
     * Saves the flag and, when sign-in is turned off, deletes the stored client secret file. A
     * failed delete is only logged at debug level, so the rest of the save continues.
     */
    private void saveGoogleSSOSettings() {
        getConfigManager().setBoolean("auth.web-login.google-sign-in.enabled", isGoogleSSOEnabled());
        if (!isGoogleSSOEnabled()) {
            try {
                googleLoginConfig.deleteClientSecretFile();
            } catch (ServiceException e) {
                logger.debug("Failed to delete the existing Google SSO client secret file {}.", String.valueOf(e));
            }
        }
    }

    /**
     * Checks the file system directly on each call, so the result reflects uploads and deletes
     * made earlier in the same request.
     */
    public boolean isGoogleSSOClientSecretFileExist() {
        return googleLoginConfig.getClientSecretFilePath().toFile().exists();
    }

    /**
     * Writes the sign-in flag and the tenant and app IDs exactly as entered; no validation happens
     * here.
     */
    private void saveMicrosoftSSOSettings() {
        ConfigManager cm = getConfigManager();
        logger.debug("Saving AAD user auth settings");
        cm.setBoolean("auth.web-login.microsoft-sign-in.enabled", isMicrosoftSSOEnabled());
        cm.setString("azure-ad-tenant-id-user-auth", getAADTenantID());
        cm.setString("azure-ad-app-id-user-auth", getAADAppID());
    }

    /**
     * Reads the same three keys that saveMicrosoftSSOSettings writes, so a save followed by a
     * render shows the saved values.
     */
    private void populateMicrosoftSSOSettings() {
        ConfigManager cm = getConfigManager();
        setMicrosoftSSOEnabled(cm.getBoolean("auth.web-login.microsoft-sign-in.enabled"));
        setAADTenantID(cm.getString("azure-ad-tenant-id-user-auth"));
        setAADAppID(cm.getString("azure-ad-app-id-user-auth"));
    }
}
