/*
 * Backs the notification options page. On render it reads notification, SMTP, OAuth and
 * card-message settings from the ConfigManager and the notification settings repository into the
 * page's options map and properties. On submit it validates those values and writes them back. Low
 * toner and printer error settings for printer groups go to the page as one JSON string and return
 * through the same string, then are merged into the stored settings by Remove, Update and Create
 * subscription actions. An OAuth SMTP manager held in a page field is shared by the save, status
 * and test-send paths, which start, reconfigure, stop or replace it.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.SMTPEncryptionMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.notification.AppLogErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LicenseErrorNotificationSettings;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationFrequency;
import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSubscription;
import biz.brarorex.pcng.domain.notification.PendingRefundNotificationSettings;
import biz.brarorex.pcng.domain.notification.PrinterErrorNotificationSettings;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.persistence.NotificationSettingsRepository;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.OAuthSMTPManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.OAuthSMTPManagerGoogleImpl;
import biz.brarorex.pcng.service.impl.OAuthSMTPManagerOutlookImpl;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Tapestry implements the abstract accessors as page properties. The options map must be filled by
 * pageBeginRender before formSubmit or the save path reads it, because the save path casts values
 * straight out of it.
 */
public abstract class OptionsNotify extends OptionsPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(OptionsNotify.class);
    /**
     * Name under which this page is registered and activated.
     */
    public static final String PAGE_NAME = "OptionsNotify";
    private NotificationManager notificationManager;
    private PrinterManager printerManager;
    private EmailPrintingManager emailPrintingManager;
    private UserManager userManager;
    private ApplicationLogManager applicationLogManager;
    /**
     * Source of the notification settings records: app log error, license error, pending refund,
     * low toner and printer error.
     */
    private NotificationSettingsRepository notificationSettingsRepository;
    /**
     * Mutable per page: replaced by setoAuthSMTPManager when the status is read or OAuth settings
     * are saved, and set to null when OAuth is turned off or the SMTP server is cleared.
     * getoAuthSMTPManager falls back to an instance chosen by SMTP type while this is null.
     */
    private OAuthSMTPManager oAuthSMTPManager;

    /**
     * Doubles as the initialisation marker: while this is null, pageBeginRender loads every option
     * from storage; once set, later renders keep the values already held.
     */
    public abstract NotificationOption getLowBalanceNotification();

    public abstract void setLowBalanceNotification(NotificationOption notificationOption);

    /**
     * Form values keyed by field name: Booleans for flags, Strings for text, a Double for
     * lowBalanceLimit and the value stored for appLogErrorMaxFrequencyMins. The save path casts
     * each value back to the type it was put with.
     */
    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(Map<String, Object> value);

    /**
     * Held as a page property rather than in the options map, and written to
     * notify.smtp.encryption-method by name on save.
     */
    public abstract SMTPEncryptionMethod getSmtpEncryptionMethod();

    public abstract void setSmtpEncryptionMethod(SMTPEncryptionMethod method);

    /**
     * A value of "AUTHORIZE" makes formSubmit return before anything is saved.
     */
    public abstract String getSubmitType();

    /**
     * Built in pageBeginRender from standard values only, unless the stored schedule is already
     * CUSTOM_SCHEDULE. That keeps a custom schedule from being picked unless it is already in
     * effect.
     */
    public abstract IPropertySelectionModel getLowTonerNotificationFrequencyModel();

    public abstract void setLowTonerNotificationFrequencyModel(IPropertySelectionModel model);


    public abstract IPropertySelectionModel getTestNotifyMethodModel();

    public abstract void setTestNotifyMethodModel(IPropertySelectionModel model);

    /**
     * Set from the stored pending refund schedule type. On save, the upper-cased string of this
     * value becomes the schedule type.
     */
    public abstract NotifyRefundRequestIntervalEnum getNotifyRefundRequestInterval();

    public abstract void setNotifyRefundRequestInterval(NotifyRefundRequestIntervalEnum intervalOption);

    /**
     * Either an e-mail address, used directly for the EMAIL method, or a user name looked up
     * through UserManager.
     */
    public abstract String getTestUser();


    public abstract String getTestMessage();

    public abstract void setTestMessage(String message);

    public abstract NotificationMethod getTestNotifyMethod();

    /**
     * Carries the printer group notification settings as JSON: written by
     * loadPrinterGroupsNotificationSettings and parsed back by
     * savePrinterGroupsNotificationSettings.
     */
    public abstract String getNotificationsJson();

    public abstract void setNotificationsJson(String notificationsJson);

    /**
     * The frequency the user picked. When it is CUSTOM_SCHEDULE, the stored cron schedule is left
     * unchanged on save.
     */
    public abstract LowTonerNotificationFrequency getLowTonerNotificationFrequency();

    public abstract void setLowTonerNotificationFrequency(LowTonerNotificationFrequency frequency);
    
    /** Used to get the value of the button pressed in the OptionsNotify.page file
     *  to check which button was actually pressed in order to perform the appropriate behaviour
     */
    public abstract String getSelectedButton();


    /** PageRenderListener method to be executed before the page gets rendered */
    @Override
    public void pageBeginRender(PageEvent pageEvent) {

        // A fresh map is built on every render, but it is only stored through setOptions on the
        // first load; later renders keep the options the page already holds.
        Map<String, Object> options = new HashMap<String, Object>();
        final ConfigManager cm = getConfigManager();
        // On a rewind the form supplies the JSON itself, so the repository is only read on a
        // normal render.
        if (!pageEvent.getRequestCycle().isRewinding()) {

            // Load PrinterGroups threshold and recipients values.
            loadPrinterGroupsNotificationSettings();
        }

        if (getLowBalanceNotification() == null) {
            // if the low balance notification is null then the page hasn't
            // been initialized

            options.put("emailSuffixEnabled",
                    cm.getBoolean("notify.mail.addr-suffix.enabled"));
            options.put("emailSuffix",
                    cm.getString("notify.mail.addr-suffix"));
            options.put("emailSuffixOverrideUser",
                    cm.getBoolean("notify.mail.addr-suffix.override-user"));
            // getSMTPType may also rewrite notify.smtp.type in the config as a side effect.
            options.put("smtpType", getSMTPType());
            options.put("smtpServer",
                    cm.getString("notify.smtp.server"));
            // The port is kept as a String; with no stored value the default "25" is used.
            options.put("smtpPort",
                    cm.getString("notify.smtp.port", "25"));
            options.put("smtpUserName",
                    cm.getString("notify.smtp.username", ""));
            options.put("smtpPassword",
                    cm.getString("notify.smtp.password", ""));

            // gather OAuth values 
            options.put("googleClientId", cm.getString("notify.smtp.gmail-oauth-client-id", ""));
            // Empty-string defaults keep these fields non-null for the OAuth save checks and the
            // form.
            options.put("googleClientSecret", cm.getString("notify.smtp.gmail-oauth-client-secret", ""));
            options.put("outlookDirectoryId", cm.getString("notify.smtp.outlook-tenant-id", ""));
            options.put("outlookAppId", cm.getString("notify.smtp.outlook-app-id", ""));
            options.put("outlookClientSecret", cm.getString("notify.smtp.outlook-client-secret", ""));
            
            // Decides whether saveOAuthRelatedConfigs takes the plain SMTP path or one of the
            // OAuth provider paths.
            options.put("isOAuthType", cm.getBoolean("notify.smtp.is-oauth"));

            options.put("emailFromAddress", cm.getString("notify.mail.from"));
            options.put("emailSubject",
                    cm.getString("notify.mail.subject"));

            // getEnumFromNullable takes the possibly null config string and yields the method
            // shown in the selection.
            setSmtpEncryptionMethod(SMTPEncryptionMethod.getEnumFromNullable(
                    cm.getString("notify.smtp.encryption-method")));

            // With the key absent, untrusted certificates are accepted (false).
            options.put("rejectUntrustedCertificates",
                    cm.getBooleanWithDefault("notify.smtp.reject-untrusted-certificates", false));

            options.put("winpopupToComputer",
                    cm.getBoolean("notify.winpopup-to-computer"));
            options.put("lowBalanceLimit",
                    cm.getDouble("notify.low-balance-limit"));

            // Setting this marks the page as initialised, so the next render skips this whole
            // block.
            setLowBalanceNotification(NotificationUtils.getNotificationOption(cm, "low-credit"));

            // Each loader reads its record from the repository and falls back to defaults when
            // none exists; those defaults are not saved by the loader.
            loadAppLogErrorNotificationSettings(options);
            loadLicenseErrorNotificationSettings(options);
            loadRefundRequestNotificationSettings(options);

            // Setup options for notifying users of Card ID Update
            options.put("notifyOnCardIDUpdate", cm.getBoolean("notify.card-id-auto-generate.enable"));

            // A blank message or subject is replaced by the localised default and written back to
            // the config at once, so the stored values are filled on first view even without a
            // save.
            String notifyCardIDUpdateMsg = cm.getString("notify.card-id-auto-generate.msg");
            String notifyCardIDUpdateSubject = cm.getString("notify.card-id-auto-generate.subject");

            if (StringUtils.isBlank(notifyCardIDUpdateMsg)) {
                notifyCardIDUpdateMsg = getMessage("auto-generate-card-id-msg");
                cm.setString("notify.card-id-auto-generate.msg", notifyCardIDUpdateMsg);
            }
            if (StringUtils.isBlank(notifyCardIDUpdateSubject)) {
                notifyCardIDUpdateSubject = getMessage("auto-generate-card-id-subject");
                cm.setString("notify.card-id-auto-generate.subject", notifyCardIDUpdateSubject);
            }

            options.put("cardIDNumberNotificationSubject", notifyCardIDUpdateSubject);
            options.put("cardIDNumberNotificationMsg", notifyCardIDUpdateMsg);

            // Card association messages follow the same load-or-default pattern as the card ID
            // messages above.
            loadCardAssociationSettings(options);

            // The configured program name is passed through SecurityConfig before it is shown or
            // checked.
            String customNotifyProgram =
                    SecurityConfig.safeGetCustomExecutableFileName(
                            cm.getString("notify.custom-program"));

            options.put("customNotifyProgram", customNotifyProgram);

            // show a warning message if not allowed (ONLY if not rewinding. i.e. - don't show immediately after saving)
            if (StringUtils.isNotBlank(customNotifyProgram) && !pageEvent.getRequestCycle().isRewinding()) {
                // The program only triggers a warning when its path does not resolve inside the
                // allowed-directory list.
                if (!SecurityConfig.canResolvePathForCustomExecutable(customNotifyProgram)) {
                    addWarningMessage(
                            format("custom-notify-program-error-not-allowed", customNotifyProgram,
                                    "security.custom-executable.allowed-directory-list"));
                }
            }
            
            // Stores the map so later renders and the submit path see these values.
            setOptions(options);

            // Test method choices come from every NotificationMethod, labelled through the page
            // messages.
            setTestNotifyMethodModel(new EnumPropertySelectionModel(NotificationMethod.getEnumList(),
                    getMessages(), null));
            
            // Reads the stored low toner record; loadPrinterGroupsNotificationSettings, run
            // earlier on a normal render, ensures such a record exists.
            LowTonerNotificationFrequency currentSchedule = getLowTonerNotificationScheduleAsEnum();
            LowTonerNotificationFrequency[] selectableSchedules;
            
            // Offering every value only while the custom schedule is current keeps that selection
            // valid for display.
            if (currentSchedule == LowTonerNotificationFrequency.CUSTOM_SCHEDULE) {
                selectableSchedules = LowTonerNotificationFrequency.values();
            }
            else {
                selectableSchedules = LowTonerNotificationFrequency.standardValues();
            }

            setLowTonerNotificationFrequencyModel(new IMessagesJavaEnumModel<LowTonerNotificationFrequency>(selectableSchedules, getMessages()));
            // The dropdown starts on the stored frequency.
            setLowTonerNotificationFrequency(currentSchedule);

            // initialise the message being sent as a test
            if (StringUtils.isBlank(getTestMessage())) {
                // Filled only when blank, so a message the user typed survives later renders.
                setTestMessage(getMessage("test-msg-template"));
            }
        }

        // determine if page should show warning panel after save and reload
        boolean notifyOnCardAssociation = (Boolean) getOptions().get("notifyOnCardAssociation");
        // These come from the page's stored map, not the local one, so the checks also work on
        // renders after the first.
        String cardAssociationNotifyMsg = (String) getOptions().get("cardAssociationNotificationMsg");
        String smtpType = (String) getOptions().get("smtpType");
        String smtpServer = (String) getOptions().get("smtpServer");

        // The warnings are added only on a normal render, not while the form is being rewound.
        if (!pageEvent.getRequestCycle().isRewinding()) {
            // if notify on card association is true but smtp options are not saved
            if (notifyOnCardAssociation) {
                // Type "0" counts as unconfigured; getSMTPType keeps "0" only when no server is
                // set.
                if (StringUtils.isBlank(smtpType) || smtpType.equals("0") || StringUtils.isBlank(smtpServer)) {
                    addWarningMessage(getMessage("card-association-notification-req-warning"));
                }
                //or check if custom message is missing link params
                else {
                    // A custom message must hold both %startlink% and %endlink%; missing either
                    // one raises the link warning.
                    if (!cardAssociationNotifyMsg.contains("%startlink%") || !cardAssociationNotifyMsg.contains("%endlink%")) {
                        addWarningMessage(getMessage("card-association-notification-missing-link-warning"));
                    }
                }
            }
        }
                
        // The authorize prompt appears once OAuth client details are complete but no refresh token
        // has yet been stored, for example right after saving new client details.
        if (StringUtils.isBlank(getConfigManager().getString("notify.smtp.oauth-refresh-token")) && isClientInfoReady()) {
            addWarningMessage(getMessage("smtp-authorize-prompt"));
        }
        
    }
    
    /**
     * Loads the Options for notifying when users removed or deauthenticate card
     * from their User Profile
     * 
     * @param options Map object of options passed in by OptionsNotify                
     */
    private void loadCardAssociationSettings(Map<String, Object> options) {
        
            // Same load-or-default pattern as the card ID messages: a blank message or subject is
            // replaced by the localised default and written back to the config.
            ConfigManager cm = getConfigManager();
        
            // Load configured options or set defaults
            options.put("notifyOnCardAssociation", cm.getBoolean("notify.card-association.enabled"));        

            String notifyCardAssociationMsg = cm.getString("notify.card-association.msg");
            String notifyCardAssociationSubject = cm.getString("notify.card-association.subject");

            // Load preset message for unassociating to update from
            if (StringUtils.isBlank(notifyCardAssociationMsg)) {
                notifyCardAssociationMsg = getMessage("card-association-msg");
                cm.setString("notify.card-association.msg", notifyCardAssociationMsg);
            }

            // Load preset subject for unassociating to update from
            if (StringUtils.isBlank(notifyCardAssociationSubject)) {
                notifyCardAssociationSubject = getMessage("card-association-subject");
                cm.setString("notify.card-association.subject", notifyCardAssociationSubject);
            }

            // Setup message and subject form fields in the html
            options.put("cardAssociationNotificationSubject", notifyCardAssociationSubject);
            options.put("cardAssociationNotificationMsg", notifyCardAssociationMsg);
        }
        
    /**
     * Saves the Options for notifying when users removed or deauthenticated card
     * from their User Profile
     * 
     * @param notifyOnCardAssociation boolean to determine if options should be saved                
     */    
    private void saveCardAssociationSettings(boolean notifyOnCardAssociation) {

        // Called only after every check in saveGeneralOptions has passed.
        ConfigManager cm = getConfigManager();

        // The enabled flag is always written.
        cm.setBoolean("notify.card-association.enabled", notifyOnCardAssociation);
        // When disabled, the previously stored message and subject are kept, not cleared. Saved
        // values are trimmed, with null becoming "".
        if (notifyOnCardAssociation) {
            String notifyCardAssociationMsg = StringUtils.trimToEmpty((String) getOptions().get("cardAssociationNotificationMsg"));
            String notifyCardAssociationSubject = StringUtils.trimToEmpty((String) getOptions().get("cardAssociationNotificationSubject"));

            cm.setString("notify.card-association.msg", notifyCardAssociationMsg);
            cm.setString("notify.card-association.subject", notifyCardAssociationSubject);
        }        
    }

    /**
     * Works out the SMTP type to show and, when the stored type is "0", derives a concrete type
     * from the server name and saves it.
     */
    private String getSMTPType() {
        // Works out whether the SMTP server uses a general/custom configuration
        // or a pre-defined type, and stores the detected type in the config.
        String smtpTypeInConfig = getConfigManager().getString("notify.smtp.type");
        String smtpServer = getConfigManager().getString("notify.smtp.server");
        
        // Only a stored type of "0" with a non-blank server is reclassified. Example: "0" with
        // server "smtp.gmail.com" becomes "1", which is written to notify.smtp.type and returned.
        // Any other stored type, or "0" with a blank server, is returned unchanged.
        if (smtpTypeInConfig.equals("0") && !StringUtils.isBlank(smtpServer)) {
            // These are the strings stored under notify.smtp.type for each detected server kind.
            String gmailID = "1",
                    yahooID = "2",
                    outlookID = "3",
                    customID = "7";
            // check if smtp server value matches any of the following types.
            // logic below accounts for possibility of using non-default smtp server values.
            if (smtpServer.toLowerCase().contains("gmail")) {
                // Gmail is tested first, so a server name containing both "gmail" and "outlook"
                // becomes "1".
                getConfigManager().setString("notify.smtp.type", gmailID);
                return gmailID;
            } else if (smtpServer.toLowerCase().contains("yahoo")) {
                getConfigManager().setString("notify.smtp.type", yahooID);
                
                return yahooID;
            } else if (smtpServer.toLowerCase().contains("outlook")) {
                getConfigManager().setString("notify.smtp.type", outlookID);
                return outlookID;
            } 
            else {
                // Any other non-blank server name is classed as custom, "7".
                getConfigManager().setString("notify.smtp.type", customID);
                return customID;
            }
        } else {
            return smtpTypeInConfig;
        }
    }

    /**
     * Fills the pending refund fields in the options map and the interval property, using a
     * default record with the localised template when none is stored.
     */
    private void loadRefundRequestNotificationSettings(Map<String, Object> options) {

        PendingRefundNotificationSettings settings;
        try {
            settings = notificationSettingsRepository.findPendingRefundSettings();
        } catch (EmptyResultDataAccessException e) {
            // This default is only shown here; it is persisted only when the form is saved.
            settings = new PendingRefundNotificationSettings(getMessage("pending-refund-request-msg"));
        }

        options.put("notifyOnPendingRefundRequests", settings.isEnabled());
        // Any schedule type other than "DAILY", including null, is shown as HOURLY.
        if ("DAILY".equals(settings.getScheduleType())) {
            setNotifyRefundRequestInterval(NotifyRefundRequestIntervalEnum.DAILY);
        } else {
            setNotifyRefundRequestInterval(NotifyRefundRequestIntervalEnum.HOURLY);
        }
        // All-printers recipients are joined with commas. Example: {"a@x", "b@y"} gives "a@x,b@y",
        // in the set's iteration order. No subscription gives "".
        options.put("pendingRefundRequestsRecipients",
                Joiner.on(',').join(getAllPrinterSubscriptionEmails(settings)));
        options.put("pendingRefundRequestNotifMsg", settings.getMessageTemplate());
    }

    /**
     * Fills the license error flag and recipients, using createDefaultSettings when no record is
     * stored.
     */
    private void loadLicenseErrorNotificationSettings(Map<String, Object> options) {

        LicenseErrorNotificationSettings settings;
        try {
            settings = notificationSettingsRepository.findLicenseErrorSettings();
        } catch (EmptyResultDataAccessException e) {
            settings = LicenseErrorNotificationSettings.createDefaultSettings();
        }

        options.put("notifyOnLicenseError", settings.isEnabled());
        options.put("licenseErrorRecipients",
                Joiner.on(',').join(getAllPrinterSubscriptionEmails(settings)));
    }

    /**
     * Fills the app log error flag, maximum frequency in minutes, recipients and message template.
     * A missing record yields defaults built with the localised message.
     */
    private void loadAppLogErrorNotificationSettings(Map<String, Object> options) {

        AppLogErrorNotificationSettings settings;
        try {
            settings = notificationSettingsRepository.findAppLogErrorSettings();
        } catch (EmptyResultDataAccessException e) {
            settings = AppLogErrorNotificationSettings
                    .createDefaultSettings(getMessage("app-log-error-msg"));
        }

        options.put("notifyOnAppLogError", settings.isEnabled());
        options.put("appLogErrorMaxFrequencyMins",
                settings.getMaxNotificationFrequencyMins());
        options.put("appLogErrorRecipients",
                Joiner.on(',').join(getAllPrinterSubscriptionEmails(settings)));
        options.put("appLogErrorNotifMsg", settings.getMessageTemplate());
    }

    /**
     * Returns the all-printers subscription e-mails, or an empty set when there is no all-printers
     * subscription, so callers can always join the result.
     */
    private Set<String> getAllPrinterSubscriptionEmails(NotificationSettings settings) {
        Set<String> emails = new HashSet<>();
        if (settings.getAllPrintersSubscription() != null) {
            emails = settings.getAllPrintersSubscription().getEmails();
        }
        return emails;
    }

    /**
     * Packs the low toner and printer error settings into the page's JSON property. IOException
     * from serialisation is rethrown unchecked as ApplicationException.
     */
    private void loadPrinterGroupsNotificationSettings() {
        Notifications notifications = new Notifications();
        notifications.setLowToner(loadNotificationSettingsLowToner());
        notifications.setPrinterError(loadNotificationSettingsPrinterError());
        try {
            setNotificationsJson(notifications.toJson());
        } catch (IOException e) {
            throw new ApplicationException(e);
        }

    }

    /**
     * Unlike the other loaders, this repository call signals a missing record with null rather
     * than an exception.
     */
    private Notifications.Settings loadNotificationSettingsLowToner() {
        LowTonerNotificationSettings currentSettings;
        currentSettings = notificationSettingsRepository.findLowTonerSettings();

        if (currentSettings == null) {
            // The default is saved at once, so getLowTonerNotificationScheduleAsEnum,
            // getScheduleCustomizedMessage and the save path find a record later.
            currentSettings = LowTonerNotificationSettings.createDefaultSettings(getMessage("toner-level-msg"));
            notificationSettingsRepository.saveLowTonerSettings(currentSettings);
        }

        return Notifications.Settings.from(currentSettings);
    }

    /**
     * A missing printer error record throws EmptyResultDataAccessException; a localised default is
     * then created and saved straight away, like the low toner default.
     */
    private Notifications.Settings loadNotificationSettingsPrinterError() {
        PrinterErrorNotificationSettings currentSettings;
        try {
            currentSettings = notificationSettingsRepository.findPrinterErrorSettings();
        } catch (EmptyResultDataAccessException e) {
            currentSettings = PrinterErrorNotificationSettings
                    .createDefaultSettings(getMessage("printer-error-msg"));
            notificationSettingsRepository.savePrinterErrorNotificationSettings(currentSettings);
        }
        return Notifications.Settings.from(currentSettings);
    }

    /**
     * The custom notification section shows when the config flag is set, or when the configured
     * program resolves inside the allowed directories.
     */
    public boolean isShowCustomNotifications(){
        return getConfigManager().getBoolean("notify.show-custom-notifications") || 
                SecurityConfig.canResolvePathForCustomExecutable(getConfigManager().getString("notify.custom-program"));
    }

    /**
     * True when the stored low toner frequency is CUSTOM_SCHEDULE, so the page can show the
     * customised-schedule warning.
     */
    public boolean isScheduleCustomized() {
        return getLowTonerNotificationScheduleAsEnum() == LowTonerNotificationFrequency.CUSTOM_SCHEDULE;
    }
    
    // whether the OAuth client details for the configured SMTP server are present
    public boolean isClientInfoReady() {
        // check this first to ensure safe operation
        if (!getConfigManager().getBoolean("notify.smtp.is-oauth")) {
            // Not OAuth means no client information is needed, so it is never "ready".
            return false;
        }
        
        // With no manager in the page field, false is returned even if the details are stored.
        if (this.oAuthSMTPManager == null) {
            // consider the details as not ready
            return false;
        }

        // A server name containing "gmail" or "google" needs the Google client ID and secret. Any
        // other server needs the Outlook tenant ID and app ID; the Outlook client secret is not
        // checked here.
        if (getConfigManager().getString("notify.smtp.server").contains("gmail")
                || getConfigManager().getString("notify.smtp.server").contains("google")) {

            return StringUtils.isNotBlank(getConfigManager()
                    .getString("notify.smtp.gmail-oauth-client-id"))
                    && StringUtils.isNotBlank(getConfigManager()
                                    .getString("notify.smtp.gmail-oauth-client-secret"));

        }
        else {
            // non-gmail/google server = assume that ie: outlook365
            return StringUtils.isNotBlank(getConfigManager()
                    .getString("notify.smtp.outlook-tenant-id"))
                    && StringUtils.isNotBlank(getConfigManager()
                                    .getString("notify.smtp.outlook-app-id"));
        }
    }

    /**
     * Assumes a low toner record exists, which loadNotificationSettingsLowToner ensures on a
     * normal render.
     */
    private LowTonerNotificationFrequency getLowTonerNotificationScheduleAsEnum() {
        return notificationSettingsRepository.findLowTonerSettings().getFrequency();
    }

    /**
     * Formats the warning with the stored cron schedule string.
     */
    public String getScheduleCustomizedMessage() {
        return format("low-toner-customized-warning",
                notificationSettingsRepository.findLowTonerSettings().getSchedule());
    }
    /**
     * Called then the form is submitted.
     */
    public void formSubmit(IRequestCycle cycle) {

        // The form's validation delegate; field-level errors from Tapestry validators are already
        // recorded here when this runs.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // Only the first recorded error is shown, and nothing is saved.
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
        } else {
            
            Map<String, Object> options = getOptions();
            ConfigManager cm = getConfigManager();
            
            // determine the clicked button.
            String buttonValue = getSelectedButton();
            logger.debug("[OptionsNotify] The selectedButton property's value is {}", buttonValue);
            
            // The authorize button submits the form with this type.
            String submitType = getSubmitType();
            logger.debug("[OptionsNotify] the submitType field's value is {}", submitType);
            
            // Authorization needs no save, so the method returns here and no options are written.
            if ("AUTHORIZE".equals(submitType)) {
                logger.debug("authorize button clicked");
                return;
            }
                
            // All saving and the checks that can block it happen in saveGeneralOptions.
            saveGeneralOptions(cm, options, delegate);

        }
    }
    

    /**
     * Reads every value from the options map, runs the checks that can reject the submit, then
     * writes. Any rejected check returns before saveOAuthRelatedConfigs. Once that returns true,
     * the remaining values are written without further checks. Partial writes can still happen
     * inside saveOAuthRelatedConfigs itself, before it returns false.
     */
    private void saveGeneralOptions(ConfigManager cm, Map<String, Object> options, ValidationDelegate delegate) {
        
            String emailSuffix;
            boolean emailSuffixEnabled;
            boolean emailSuffixOverrideUser;
            
            String subject, smtpPass, appLogErrorRecipients = null, appLogErrorNotifMsg = null,
                    licenseErrorRecipients = null, customNotifyProgram;
            
            boolean winpopupToComputer, notifyOnAppLogError;
            boolean notifyOnLicenseError;

            // Sanitised the same way as on load; this name is both validated and stored.
            customNotifyProgram = SecurityConfig.safeGetCustomExecutableFileName((String) options.get(
                    "customNotifyProgram"));

            // validate email addresses
            emailSuffix = StringUtils.trimToEmpty((String) options
                    .get("emailSuffix"));
            // A suffix without '@' gets one in front, e.g. "example.org" becomes "@example.org",
            // and the map is updated so the form shows the stored form.
            if (StringUtils.isNotBlank(emailSuffix)) {
                if (emailSuffix.indexOf('@') < 0) {
                    emailSuffix = "@" + emailSuffix;
                    options.put("emailSuffix", emailSuffix);
                }
                emailSuffixEnabled = (Boolean) options
                        .get("emailSuffixEnabled");
                emailSuffixOverrideUser = (Boolean) options
                        .get("emailSuffixOverrideUser");
            } else {
                // A blank suffix turns off both suffix flags, whatever was ticked. The enabled
                // flag is also reset in the map for the redisplayed form.
                emailSuffix = "";
                emailSuffixEnabled = false;
                emailSuffixOverrideUser = false;
                options.put("emailSuffixEnabled", Boolean.FALSE);
            }

            String smtpServer = (String) options.get("smtpServer");
            
            subject = (String) options.get("emailSubject");
            smtpPass = (String) options.get("smtpPassword");

            // These casts unbox map values put there by pageBeginRender or the form bindings.
            winpopupToComputer = (Boolean) options.get("winpopupToComputer");
            double lowBalanceLimit = (Double) options.get("lowBalanceLimit");

            Integer errorMaxFrequencyMins;
            notifyOnAppLogError = (Boolean) options.get("notifyOnAppLogError");
            // When app log error notification is off, recipients and template stay null and the
            // frequency is null. saveAppLogErrorNotificationSettings then keeps the stored values.
            if (notifyOnAppLogError) {
                errorMaxFrequencyMins = (Integer) options
                        .get("appLogErrorMaxFrequencyMins");
                appLogErrorRecipients = StringUtils.trimToEmpty(
                        (String) options.get("appLogErrorRecipients"));
                appLogErrorNotifMsg =
                        StringUtils.trimToEmpty((String) options.get("appLogErrorNotifMsg"));
            } else {
                errorMaxFrequencyMins = null;
            }

            // Null means "keep the stored value" to saveRefundRequestsNotificationSettings, which
            // happens whenever the notification is disabled.
            String pendingRefundRequestsRecipients = null, pendingRefundRequestNotifMsg = null;
            boolean notifyOnPendingRefundRequests =
                    (Boolean) options.get("notifyOnPendingRefundRequests");
            if (notifyOnPendingRefundRequests) {
                pendingRefundRequestsRecipients = StringUtils.trimToEmpty((String) options
                        .get("pendingRefundRequestsRecipients"));
                pendingRefundRequestNotifMsg = StringUtils
                        .trimToEmpty((String) options.get("pendingRefundRequestNotifMsg"));

            }

            notifyOnLicenseError =
                    (Boolean) options.get("notifyOnLicenseError");
            // License error recipients are read only when enabled; otherwise null leaves the
            // stored list untouched.
            if (notifyOnLicenseError) {
                licenseErrorRecipients = StringUtils.trimToEmpty((String) options
                        .get("licenseErrorRecipients"));
            }

            boolean notifyOnCardIDUpdate =
                    (Boolean) options.get("notifyOnCardIDUpdate");
            String notifyCardIDUpdateMsg = null, notifyCardIDUpdateSubject = null;
            // Card ID message and subject are only read, and later written, when the notification
            // is enabled.
            if (notifyOnCardIDUpdate) {
                // Save configured options
                notifyCardIDUpdateMsg =
                        StringUtils.trimToEmpty((String) options.get("cardIDNumberNotificationMsg"));
                notifyCardIDUpdateSubject = StringUtils
                        .trimToEmpty((String) options.get("cardIDNumberNotificationSubject"));

            }

            // A program outside the allowed directories is rejected against the customNotifyProg
            // field, logged as a warning in the application log, and the save stops before any
            // config write.
            if (StringUtils.isNotBlank(customNotifyProgram)) {
                if (!SecurityConfig.canResolvePathForCustomExecutable(customNotifyProgram)) {
                    
                    // custom program doesn't resolve to a path on the allowed list.
                    // Report as an error and return
                    delegate.record(format("custom-notify-program-error-not-allowed", customNotifyProgram,
                            "security.custom-executable.allowed-directory-list"),
                            ValidationConstraint.CONSISTENCY);
                    delegate.setFormComponent((IFormComponent) getComponent("customNotifyProg"));
                    addErrorMessage(delegate.getFirstError().toString());
                    applicationLogManager.logWarn(
                            getClass(),
                            "OptionsNotify.custom-notify-program-error-not-allowed", new String[]{
                                    customNotifyProgram,
                                    "security.custom-executable.allowed-directory-list"});

                    return;
                }
            }

            // "Configured" means only that a server name is present; port and credentials are not
            // checked.
            boolean smtpConfigured = StringUtils.isNotBlank(smtpServer);

            // Each enabled e-mail notification needs a server and, where it has recipients, a
            // valid recipient list. They are checked in order (app log, license, refund, card ID),
            // and the first failure ends the save.
            if (notifyOnAppLogError) {
                if (!smtpConfigured) {
                    invalidSmtpServerConfiguration(delegate);
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

                // validateRecipients shows its own error message, so only the return is needed
                // here.
                if (!validateRecipients(appLogErrorRecipients, "appLogErrorRecipients")) {
                    return;
    
}
            }
            if (notifyOnLicenseError) {
                
                if (!smtpConfigured) {
                    invalidSmtpServerConfiguration(delegate);
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

                if (!validateRecipients(licenseErrorRecipients, "licenseErrorRecipients")) {
                    return;
                }
            }
            if (notifyOnPendingRefundRequests) {

                if (!smtpConfigured) {
                    invalidSmtpServerConfiguration(delegate);
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }

                if (!validateRecipients(pendingRefundRequestsRecipients, "pendingRefundRequestsRecipients")) {
                    return;
                }
            }
            if (notifyOnCardIDUpdate) {
                if (!smtpConfigured) {
                    invalidSmtpServerConfiguration(delegate);
                    addErrorMessage(delegate.getFirstError().toString());
                    return;
                }
            }

            // Read from the page's map, which is the same map as the local options variable.
            boolean notifyOnCardAssociation = (Boolean) getOptions().get("notifyOnCardAssociation");

            if (notifyOnCardAssociation) {
                // Card association notices need the user-facing host and port; without them the
                // save stops with an error that links to the manual.
                if (!isMandatoryUserFacingServerSettingsConfigured(cm)) {
                    addErrorMessage(formatTrustedText("undefined-user-facing-server-settings",
                            ManualLink.buildHtmlElement(ManualLink.buildManualLink("common/sys-notifications-configure/#card-association-user-notification"),
                                    getMessage("card-association-user-notification"))));
                    return;
                }
            }
            
            // store OAuth values in the relevant fields
            boolean oauthSaved = saveOAuthRelatedConfigs(cm, options, delegate);
            
            // When false, the OAuth helper has already recorded its errors against the form
            // fields.
            if (!oauthSaved) {
                return;
            }

            cm.setBoolean("notify.mail.addr-suffix.enabled", emailSuffixEnabled);
            cm.setBoolean("notify.mail.addr-suffix.override-user", emailSuffixOverrideUser);
            cm.setString("notify.mail.addr-suffix", emailSuffix);

            // The encryption method comes from the page property, not the options map.
            cm.setString("notify.smtp.encryption-method",
                    getSmtpEncryptionMethod().getName());

            // The password is stored whether or not OAuth is in use.
            cm.setString("notify.smtp.password", smtpPass);
            cm.setString("notify.mail.subject", subject);
            cm.setBoolean("notify.winpopup-to-computer", winpopupToComputer);
            cm.setDouble("notify.low-balance-limit", lowBalanceLimit);

            // Writes the low balance notification option under the prefix NotificationUtils uses
            // for it.
            NotificationUtils.saveNotificationOption(getConfigManager(), getLowBalanceNotification());

            saveAppLogErrorNotificationSettings(notifyOnAppLogError, appLogErrorRecipients,
                    appLogErrorNotifMsg, errorMaxFrequencyMins);

            // Parses the posted JSON and merges it into the low toner and printer error records.
            savePrinterGroupsNotificationSettings();

            saveLicenseErrorNotificationSettings(notifyOnLicenseError, licenseErrorRecipients);

            saveRefundRequestsNotificationSettings(notifyOnPendingRefundRequests,
                    pendingRefundRequestsRecipients, pendingRefundRequestNotifMsg);

            // Storing the sanitised name back in the map keeps the form showing what was actually
            // saved.
            cm.setString("notify.custom-program", customNotifyProgram);
            options.put("customNotifyProgram", customNotifyProgram);

            
            // Card ID notification settings are written like card association: the flag always,
            // the message and subject only when enabled.
            cm.setBoolean("notify.card-id-auto-generate.enable", notifyOnCardIDUpdate);
            if (notifyOnCardIDUpdate) {
                cm.setString("notify.card-id-auto-generate.msg", notifyCardIDUpdateMsg);
                cm.setString("notify.card-id-auto-generate.subject", notifyCardIDUpdateSubject);
            }
            
            saveCardAssociationSettings(notifyOnCardAssociation);

            // With no server, e-mail printing is turned off and stopped, and any OAuth SMTP
            // service is stopped and dropped from the page.
            if (!smtpConfigured) {
                logger.debug("No SMTP server information in options.");
                // Turn smtp dependent configuration off as we can no longer send
                // emails with this option-set
                cm.setBoolean("email-printing.enabled", false);
                emailPrintingManager.stopService();
                
                if (oAuthSMTPManager != null) {
                    logger.debug("[OptionsNotify] Going to shut down SMTP OAuth service and nullify the manager.");
                    oAuthSMTPManager.stopService();
                    // clean up and remove any connection-dependent fields
                    oAuthSMTPManager = null;
                }
                
            }

            // Reached only when every check passed and every value was written.
            addStatusMessage(getMessage("save-success"));
        
    }
    
    /**
     * Saves the common SMTP settings and the OAuth client details for the
     * selected provider.
     * 
     * @param cm
     * 
     * @param options
     * @param delegate
     * @return True, if successful save call; false, if failed (client/OAuth info
     *         absent)
     */
    private boolean saveOAuthRelatedConfigs(ConfigManager cm, Map<String, Object> options, ValidationDelegate delegate) {
        
        // Names the form component that the next recorded error attaches to.
        String compName = "";

        // get relevant values from object map, cast as String or Boolean
        String smtpServer = (String) options.get("smtpServer");
        String smtpPort = (String) options.get("smtpPort");
        String smtpUserName = (String) options.get("smtpUserName");

        String googleClientId = (String) options.get("googleClientId");
        String googleClientSecret = (String) options.get("googleClientSecret");

        String outlookDirectoryId = (String) options.get("outlookDirectoryId");
        String outlookAppId = (String) options.get("outlookAppId");
        String outlookClientSecret = (String) options.get("outlookClientSecret");

        Boolean isOAuthType = (Boolean) options.get("isOAuthType");

        String fromAddr = (String) options.get("emailFromAddress");
        
        Boolean rejectUntrustedCertificates = (Boolean) options.get("rejectUntrustedCertificates");

        String smtpType = ((String) options.get("smtpType"));

        // process the common data into configmanager
        logger.debug("[OptionsNotify] Saving some common SMTP items related to OAuth.");
        // These common SMTP values are written before any OAuth check, so they persist even when
        // this method returns false.
        cm.setString("notify.smtp.type", smtpType);
        cm.setString("notify.smtp.server", smtpServer);
        cm.setString("notify.smtp.port", smtpPort);
        // store SMTP OAuth boolean (false/true)
        cm.setBoolean("notify.smtp.is-oauth", isOAuthType);
        cm.setString("notify.smtp.encryption-method", getSmtpEncryptionMethod().getName());
        cm.setBoolean("notify.smtp.reject-untrusted-certificates", rejectUntrustedCertificates);
        
        logger.debug("[OptionsNotify] SMTP server is: {}", cm.getString("notify.smtp.server"));
        
        // Plain SMTP: the user name is stored, any OAuth service is stopped and dropped, and every
        // OAuth detail is emptied in the map and the config.
        if (!isOAuthType) {
            logger.debug("SMTP does not use OAuth authentication");

            cm.setString("notify.smtp.username", smtpUserName);

            if (oAuthSMTPManager != null) {

                oAuthSMTPManager.stopService();
                // clean up and remove any connection-dependent fields
                oAuthSMTPManager = null;

            }

            cleanUpGmailOAuthOptions(options, cm);

            cleanUpOutlookOAuthOptions(options, cm);

            cm.setString("notify.mail.from", fromAddr);

            cm.setString("notify.smtp.gmail-oauth-client-id", "");
            cm.setString("notify.smtp.gmail-oauth-client-secret", "");

            cm.setString("notify.smtp.outlook-tenant-id", "");
            cm.setString("notify.smtp.outlook-app-id", "");
            cm.setString("notify.smtp.outlook-client-secret", "");

            // Clearing the refresh token means that after a later switch back to OAuth, the
            // authorize prompt in pageBeginRender reappears once client details are complete.
            cm.setString("notify.smtp.oauth-refresh-token", "");

            return true;
        }
        
        // [otherwise, oauth is active] 
        // check server type, handle cases separately
        if (StringUtils.contains(smtpServer, "gmail") || StringUtils.contains(smtpServer, "google")) {
            
            // Choosing Google clears any Outlook details, and an Outlook manager still held is
            // stopped before the Google one replaces it.
            cleanUpOutlookOAuthOptions(options, cm);

            if (oAuthSMTPManager != null) {
                if (oAuthSMTPManager instanceof OAuthSMTPManagerOutlookImpl) {
                    oAuthSMTPManager.stopService();
                }
            }

            // Any blank Google detail fails the save. Each missing field gets its own error, and
            // each non-blank one is stored so it reappears. Example: ID given, secret blank stores
            // the ID and records the missing-secret error.
            if (StringUtils.isBlank(googleClientId) || StringUtils.isBlank(googleClientSecret)
                    || StringUtils.isBlank(smtpUserName)) {

                compName = "googleClientSecret";
                addError(getMessage("error-incomplete-client-info"), delegate, compName);

                if (StringUtils.isBlank(smtpUserName)) {
                    addError(getMessage("error-email-username-empty"), delegate,
                            "smtpUserName");
                } else {
                    cm.setString("notify.smtp.username", smtpUserName);
                }
                if (StringUtils.isBlank(googleClientId)) {
                    compName = "googleClientId";
                    addError(getMessage("error-client-id-missing"), delegate, compName);
                } else {
                    // store it in ConfigManager so that the client-related fields can be recalled
                    cm.setString("notify.smtp.gmail-oauth-client-id", googleClientId);
                }
                if (StringUtils.isBlank(googleClientSecret)) {
                    compName = "googleClientSecret";
                    addError(getMessage("error-client-secret-missing"), delegate, compName);
                } else {
                    // store it in ConfigManager so that the client-related fields can be recalled
                    cm.setString("notify.smtp.gmail-oauth-client-secret", googleClientSecret);
                }

                return false;
            }

            // With e-mail printing enabled and healthy, SMTP must use the same Google client as
            // e-mail printing.
            if (cm.getBoolean("email-printing.enabled")) {
                if (emailPrintingManager.isOk()) {
                    logger.debug("Email Printing is using Gmail over OAuth, double checking client details...");

                    // the client details must match the ones used by Email Printing
                    boolean clientCheck = isUsingSameClientAsEmailPrinting(cm, googleClientId, googleClientSecret);

                    // On a mismatch, the form's client fields are emptied. The stored ones are
                    // cleared only when no manager is running in an OK state, so a working setup
                    // keeps its details.
                    if (!clientCheck) {

                        // empty the form fields while keeping SMTP info intact.
                        options.put("googleClientId", "");
                        options.put("googleClientSecret", "");

                        // only clear the stored client details if no OAuth manager
                        // is present or it is not in an OK state
                        if (oAuthSMTPManager == null || !oAuthSMTPManager.isOk()) {
                            cm.setString("notify.smtp.gmail-oauth-client-id", "");
                            cm.setString("notify.smtp.gmail-oauth-client-secret", "");
                        }

                        // create error and return false
                        compName = "googleClientId";
                        addError(getMessage("error-using-different-clients"), delegate, compName);
                        return false;
                    }
                }
            }

            // The manager is set and change detection runs before the new values are written.
            // smtpDetailsValidlyChanged compares the form with what the config still holds.
            setoAuthSMTPManager(OAuthSMTPManagerGoogleImpl.getInstance(cm));
            boolean clientDetailsChanged = smtpDetailsValidlyChanged(
                    OAuthSMTPManager.OAuthSMTPProvider.GOOGLE, cm, options);

            cm.setString("notify.smtp.username", smtpUserName);
            cm.setString("notify.smtp.gmail-oauth-client-id", googleClientId);
            cm.setString("notify.smtp.gmail-oauth-client-secret", googleClientSecret);
            // Without a from address, the SMTP user name becomes the sender.
            cm.setString("notify.mail.from",
                    StringUtils.isNotBlank(fromAddr) ? fromAddr : smtpUserName);

            // Starts the service, or reconfigures its token, with the change flag computed above.
            startOrConfigureOAuthSMTPService(clientDetailsChanged);
        } else {

            // Any server not named gmail or google takes the Outlook path: Google details are
            // cleared, and a Google manager still held is stopped.
            cleanUpGmailOAuthOptions(options, cm);

            if (oAuthSMTPManager != null) {
                if (oAuthSMTPManager instanceof OAuthSMTPManagerGoogleImpl) {
                    oAuthSMTPManager.stopService();
                }
            }

            // Outlook needs the user name, tenant ID, app ID and client secret together.
            if (StringUtils.isBlank(outlookDirectoryId) || StringUtils.isBlank(outlookAppId)
                    || StringUtils.isBlank(outlookClientSecret) || StringUtils.isBlank(smtpUserName)) {

                // Picks the first missing field in the order user name, tenant ID, app ID, client
                // secret for the general error. Each missing field then also gets its own error
                // below.
                compName = "smtpUserName";
                if (StringUtils.isBlank(smtpUserName)) {
                    compName = "smtpUserName";
                } else if (StringUtils.isBlank(outlookDirectoryId)) {
                    compName = "outlookDirectoryId";
                } else if (StringUtils.isBlank(outlookAppId)) {
                    compName = "outlookAppId";
                } else if (StringUtils.isBlank(outlookClientSecret)) {
                    compName = "outlookClientSecret";
                }
                addError(getMessage("error-incomplete-client-info"), delegate, compName);

                if (!StringUtils.isBlank(smtpUserName)) {
                    cm.setString("notify.smtp.username", smtpUserName);
                } else {
                    compName = "smtpUserName";
                    addError(getMessage("error-email-username-empty"), delegate, compName);
                }
                // Non-blank tenant and app IDs are stored so they reappear; the client secret is
                // stored only on a complete submit.
                if (!StringUtils.isBlank(outlookDirectoryId)) {
                    // store it in ConfigManager so that the client-related fields can be recalled
                    cm.setString("notify.smtp.outlook-tenant-id", outlookDirectoryId);
                } else {
                    compName = "outlookDirectoryId";
                    addError(getMessage("error-tenant-id-missing"), delegate, compName);
                }
                if (!StringUtils.isBlank(outlookAppId)) {
                    // store it in ConfigManager so that the client-related fields can be recalled
                    cm.setString("notify.smtp.outlook-app-id", outlookAppId);
                } else {
                    compName = "outlookAppId";
                    addError(getMessage("error-client-id-missing"), delegate, compName);
                }
                if (StringUtils.isBlank(outlookClientSecret)) {
                    compName = "outlookClientSecret";
                    addError(getMessage("error-client-secret-missing"), delegate, compName);
                }
                // return false + back to saveGeneralOptions().
                return false;
            }

            // As on the Google path, change detection reads the config before the new values
            // overwrite it.
            setoAuthSMTPManager(OAuthSMTPManagerOutlookImpl.getInstance(cm));
            boolean clientValuesChanged = smtpDetailsValidlyChanged(OAuthSMTPManager.OAuthSMTPProvider.MICROSOFT, cm, options);

            // For Outlook the sender is always the SMTP user name; the map is updated so the form
            // shows it.
            options.put("emailFromAddress", smtpUserName);

            cm.setString("notify.smtp.username", smtpUserName);
            cm.setString("notify.smtp.outlook-tenant-id", outlookDirectoryId);
            cm.setString("notify.smtp.outlook-app-id", outlookAppId);
            cm.setString("notify.smtp.outlook-client-secret", outlookClientSecret);
            cm.setString("notify.mail.from", smtpUserName);

            startOrConfigureOAuthSMTPService(clientValuesChanged);
        }

        return true;
    }
    
    /**
     * Empties GMail OAuth fields in config and options map
     * @param options
     * @param cm
     */
    private void cleanUpGmailOAuthOptions(Map<String, Object> options, ConfigManager cm) {
        // empty the form fields while keeping SMTP info intact.
        options.put("googleClientId", "");
        // Blanking both the map and the config means neither the form nor the stored settings keep
        // Google client details.
        options.put("googleClientSecret", "");

        cm.setString("notify.smtp.gmail-oauth-client-id", "");
        cm.setString("notify.smtp.gmail-oauth-client-secret", "");
    }
    
    /**
     * Empties Outlook OAuth fields in config and options map
     * @param options
     * @param cm
     */
    private void cleanUpOutlookOAuthOptions(Map<String, Object> options, ConfigManager cm) {

        // Outlook counterpart of cleanUpGmailOAuthOptions: empties tenant ID, app ID and client
        // secret in both places.
        options.put("outlookDirectoryId", "");
        options.put("outlookAppId", "");
        options.put("outlookClientSecret", "");

        cm.setString("notify.smtp.outlook-tenant-id", "");
        cm.setString("notify.smtp.outlook-app-id", "");
        cm.setString("notify.smtp.outlook-client-secret", "");

    }

    /**
     * Determines if SMTP client information is for the same client as
     * Email Printing (granular: GoogleAuth only. Non-gmail or basic auth is ignored/assumed ok to bypass)
     * 
     * @param cm
     * @param clientId
     * @param clientSecret
     * 
     * @return True, if successful verification (same client info); false, if different
     *         client
     */
    private boolean isUsingSameClientAsEmailPrinting(ConfigManager cm, String clientId, String clientSecret) {
        // Only e-mail printing over Gmail OAuth is compared; any other protocol counts as a match.
        // Both values must be exactly equal. The caller has already checked that clientId and
        // clientSecret are non-blank.
        if (emailPrintingManager.getProtocol() == EmailPrintingManager.EmailPrintingProtocol.GMAIL_OAUTH) {

            String imapClientId = cm.getString("email-printing.google-api.client-id");
            String imapClientSecret = cm.getString("email-printing.google-api.client-secret");

            return clientId.equals(imapClientId) && clientSecret.equals(imapClientSecret);

        }

        return true;
    }

    /**
     * Determines if the manager for a provider should start the service/config
     * 
     * @param valuesChanged
     */
    private void startOrConfigureOAuthSMTPService(boolean valuesChanged) {

        // Changed details mark the current client details as not OK, so the manager treats them as
        // unverified.
        if (valuesChanged) {
            // set the "client details ok?" flag to false.
            oAuthSMTPManager.setCurrentClientDetailsOK(false);
        }

        // A missing or invalid service thread is started afresh. Otherwise only the access token
        // is reconfigured, and the change flag is passed on only while the manager is in an error
        // state; in any other state false is passed.
        if (!oAuthSMTPManager.isServiceThreadValid()) {
            oAuthSMTPManager.startService();
        } else {
            logger.debug("service thread exists, config access token only.");
            if (oAuthSMTPManager.isError()) {
                // the manager is in an error state, so reconfigure depending on whether the details changed
                oAuthSMTPManager.configureAccessToken(valuesChanged);
            } else {
                oAuthSMTPManager.configureAccessToken(false);
            }
        }

    }
    
    /**
     * Determines if the client information provided by the user is different from what
     * is in ConfigManager (accounting for empty values in the provided options)
     * 
     * @param type
     * @param cm
     * @param options
     * 
     * @return True, if different client information was provided; false, if blank or no different values
     */
    private boolean smtpDetailsValidlyChanged(OAuthSMTPManager.OAuthSMTPProvider type, ConfigManager cm, Map<String, Object> options) {
        
        // Google: true when the user name, client ID or client secret in the form differs from the
        // config, and the submitted user name and client ID are non-blank. Example: stored user
        // "a", form user "b", non-blank ID gives true; an identical form gives false.
        if (type == OAuthSMTPManager.OAuthSMTPProvider.GOOGLE) {

            // check to ensure that empty values from the user don't force an update
            return (!cm.getString("notify.smtp.username").equals(options.get("smtpUserName")) ||
                    !cm.getString("notify.smtp.gmail-oauth-client-id")
                            .equals(options.get("googleClientId")) ||
                    !cm.getString("notify.smtp.gmail-oauth-client-secret")
                            .equals(options.get("googleClientSecret")))
                    &&
                    (StringUtils.isNotBlank((String) options.get("smtpUserName")) &&
                            StringUtils
                                    .isNotBlank((String) options.get("googleClientId")) &&
                            StringUtils.isNotBlank("googleClientSecret"));
            
        }
        else if (type == OAuthSMTPManager.OAuthSMTPProvider.MICROSOFT) {
            
            // Microsoft: compares the user name, tenant ID and app ID; the client secret is not
            // part of this comparison.
            return (!cm.getString("notify.smtp.username").equals(options.get("smtpUserName")) ||
                    !cm.getString("notify.smtp.outlook-tenant-id")
                            .equals(options.get("outlookDirectoryId")) ||
                    !cm.getString("notify.smtp.outlook-app-id")
                            .equals(options.get("outlookAppId")))
                    &&
                    (StringUtils.isNotBlank((String) options.get("smtpUserName")) &&
                            StringUtils
                                    .isNotBlank((String) options.get("outlookDirectoryId")) &&
                            StringUtils.isNotBlank("outlookAppId"));
        }
        
        // Any other provider is never treated as changed.
        return false;
    }
    
    /**
     * The form component is set before recording, so the error attaches to the smtpServer field.
     */
    private void invalidSmtpServerConfiguration(final ValidationDelegate delegate) {
        delegate.setFormComponent((IFormComponent) getComponent("smtpServer"));
        delegate.record(getMessage("error-notif-require-smtp"), ValidationConstraint.CONSISTENCY);
    }

    /**
     * Loads the pending refund record, or a localised default, and updates it. Disabling only
     * clears the flag and keeps the stored schedule, recipients and template. Nulls likewise keep
     * the stored values.
     */
    private void saveRefundRequestsNotificationSettings(boolean notificationEnabled,
            @Nullable String recipients,
            @Nullable String messageTemplate) {
        PendingRefundNotificationSettings settings;
        try {
            settings = notificationSettingsRepository.findPendingRefundSettings();
        } catch (EmptyResultDataAccessException e) {
            settings = new PendingRefundNotificationSettings(getMessage("pending-refund-request-msg"));
        }

        settings.setEnabled(notificationEnabled);
        if (notificationEnabled) {
            // The upper-cased interval string is what loadRefundRequestNotificationSettings
            // compares against "DAILY".
            settings.setScheduleType(getNotifyRefundRequestInterval().toString().toUpperCase());
            if (recipients != null) {
                // The comma-separated recipients become the all-printers subscription list.
                settings.setAllPrintersSubscriptionEmails(biz.brarorex.pcng.util.StringUtils.csvToList(recipients));
            }
            if (messageTemplate != null) {
                settings.setMessageTemplate(messageTemplate);
            }
        }

        notificationSettingsRepository.savePendingRefundSettings(settings);
    }

    /**
     * Same pattern for license errors: the flag is always written, recipients only when enabled
     * and non-null.
     */
    private void saveLicenseErrorNotificationSettings(boolean notificationEnabled,
            @Nullable String recipients) {
        LicenseErrorNotificationSettings settings;
        try {
            settings = notificationSettingsRepository.findLicenseErrorSettings();
        } catch (EmptyResultDataAccessException e) {
            settings = LicenseErrorNotificationSettings.createDefaultSettings();
        }

        settings.setEnabled(notificationEnabled);
        if (notificationEnabled) {
            if (recipients != null) {
                settings.setAllPrintersSubscriptionEmails(biz.brarorex.pcng.util.StringUtils.csvToList(recipients));
            }
        }

        notificationSettingsRepository.saveLicenseErrorSettings(settings);
    }

    /**
     * Same pattern for app log errors. The frequency, recipients and template are each applied
     * only when enabled and non-null, so a disabled save keeps them.
     */
    private void saveAppLogErrorNotificationSettings(boolean notificationEnabled,
            @Nullable String recipients,
            @Nullable String messageTemplate, @Nullable Integer errorMaxFrequencyMins) {
        AppLogErrorNotificationSettings settings;
        try {
            settings = notificationSettingsRepository.findAppLogErrorSettings();
        } catch (EmptyResultDataAccessException e) {
            settings = AppLogErrorNotificationSettings
                    .createDefaultSettings(getMessage("app-log-error-msg"));
        }

        settings.setEnabled(notificationEnabled);
        if (notificationEnabled) {
            if (errorMaxFrequencyMins != null) {
                settings.setMaxNotificationFrequencyMins(errorMaxFrequencyMins.intValue());
            }
            if (recipients != null) {
                settings.setAllPrintersSubscriptionEmails(biz.brarorex.pcng.util.StringUtils.csvToList(recipients));
            }
            if (messageTemplate != null) {
                settings.setMessageTemplate(messageTemplate);
            }
        }

        notificationSettingsRepository.saveAppLogErrorSettings(settings);
    }

    /**
     * The JSON posted by the form is parsed back; a parse IOException becomes an
     * ApplicationException and nothing is saved.
     */
    private void savePrinterGroupsNotificationSettings() {
        Notifications notifications;
        try {
            notifications = Notifications.fromJson(getNotificationsJson());
        } catch (IOException e) {
            throw new ApplicationException(e);
        }

        saveNotificationSettingsLowToner(notifications.getLowToner());
        saveNotificationSettingsPrinterError(notifications.getPrinterError());

    }

    /**
     * Merges the posted low toner values into the stored record. With no stored record it returns
     * and saves nothing.
     */
    private void saveNotificationSettingsLowToner(Notifications.Settings updatedSettings) {
        LowTonerNotificationSettings currentSettings =
                notificationSettingsRepository.findLowTonerSettings();
        if (currentSettings == null) {
            return;
        }

        currentSettings.setEnabled(updatedSettings.isEnabled());
        currentSettings.setMessageTemplate(updatedSettings.getMessageTemplate());
        currentSettings.setThreshold(updatedSettings.getThreshold());
        currentSettings.setOnlySendIfNew(updatedSettings.isOnlySendIfNew());
        
        LowTonerNotificationFrequency freqSelection = getLowTonerNotificationFrequency();
        
        // A standard frequency sets its cron schedule; CUSTOM_SCHEDULE keeps the cron expression
        // already stored.
        if (freqSelection != LowTonerNotificationFrequency.CUSTOM_SCHEDULE) {
            currentSettings.setSchedule(freqSelection.getCronSchedule());
        }

        // All-printers e-mails are copied only when both the stored record and the posted settings
        // have that subscription.
        if (currentSettings.getAllPrintersSubscription() != null
                && updatedSettings.getAllPrinterGroupsSubscription() != null) {
            currentSettings.getAllPrintersSubscription()
                    .setEmails(updatedSettings.getAllPrinterGroupsSubscription().getEmails());
        }
        updateNotificationSubscriptions(currentSettings.getSubscriptions(),
                updatedSettings.getSubscriptions());

        notificationSettingsRepository.saveLowTonerSettings(currentSettings);
    }

    /**
     * Same merge for printer errors, with the posted threshold used as minutes before notifying. A
     * missing record is only logged, and nothing is saved.
     */
    private void saveNotificationSettingsPrinterError(Notifications.Settings updatedSettings) {
        PrinterErrorNotificationSettings currentSettings;
        try {
            currentSettings = notificationSettingsRepository.findPrinterErrorSettings();

            currentSettings.setEnabled(updatedSettings.isEnabled());
            currentSettings.setMessageTemplate(updatedSettings.getMessageTemplate());
            currentSettings.setMinutesBeforeNotify(updatedSettings.getThreshold());
            if (currentSettings.getAllPrintersSubscription() != null
                    && updatedSettings.getAllPrinterGroupsSubscription() != null) {
                currentSettings.getAllPrintersSubscription().setEmails(
                        updatedSettings.getAllPrinterGroupsSubscription().getEmails());
            }
            updateNotificationSubscriptions(currentSettings.getSubscriptions(),
                    updatedSettings.getSubscriptions());
            notificationSettingsRepository.savePrinterErrorNotificationSettings(currentSettings);
        } catch (EmptyResultDataAccessException e) {
            logger.debug("No printer error settings found");
        }
    }

    /**
     * Applies the posted actions to the stored set in the order Remove, Update, Create. Creates
     * run last, so a new entry is never hit by the id matches of the other two passes.
     */
    private void updateNotificationSubscriptions(
            Set<NotificationSubscription> currentSubscriptions,
            List<Notifications.Settings.Subscription> updatedSubscriptions) {
        updatedSubscriptions.stream()
                .filter(sub -> sub
                        .getAction() == Notifications.Settings.Subscription.Action.Remove)
                .forEach(sub -> removeSubscription(currentSubscriptions, sub));
        updatedSubscriptions.stream()
                .filter(sub -> sub.getAction() == Notifications.Settings.Subscription.Action.Update)
                .forEach(sub -> updateSubscription(currentSubscriptions, sub));
        updatedSubscriptions.stream()
                .filter(sub -> sub.getAction() == Notifications.Settings.Subscription.Action.Create)
                .forEach(sub -> createSubscription(currentSubscriptions, sub));

    }

    /**
     * The printer group is fetched by the posted id; the new subscription has only group and
     * e-mails set.
     */
    private void createSubscription(Set<NotificationSubscription> currentSubscriptions,
            Notifications.Settings.Subscription created) {
        NotificationSubscription subscription = new NotificationSubscription();
        PrinterGroup printerGroup = printerManager.getPrinterGroupById(created.getPrinterGroupId());
        subscription.setPrinterGroup(printerGroup);
        subscription.setEmails(created.getEmails());
        currentSubscriptions.add(subscription);
    }

    /**
     * Only the first subscription with a matching id is changed; an unknown id is ignored.
     */
    private void updateSubscription(Set<NotificationSubscription> currentSubscriptions,
            Notifications.Settings.Subscription updated) {
        Optional<NotificationSubscription> toBeUpdated = currentSubscriptions.stream()
                .filter(sub -> sub.getId() == updated.getId()).findFirst();
        if (toBeUpdated.isPresent()) {
            PrinterGroup printerGroup =
                    printerManager.getPrinterGroupById(updated.getPrinterGroupId());
            toBeUpdated.get().setPrinterGroup(printerGroup);
            toBeUpdated.get().setEmails(updated.getEmails());
        }
    }

    /**
     * Removes every stored subscription whose id matches; an unknown id removes nothing.
     */
    private void removeSubscription(Set<NotificationSubscription> currentSubscriptions,
            Notifications.Settings.Subscription removed) {
        currentSubscriptions.removeIf(sub -> sub.getId() == removed.getId());
    }

    /**
     * Makes this page the one rendered for the current request.
     */
    public void activate() {
        getRequestCycle().activate(this);
    }

    /**
     * Sends one test notification. The recipient is required, and when OAuth SMTP is on, the
     * manager must exist and be OK first. Any exception is caught, and the root cause's message is
     * shown.
     */
    public void testNotifySubmit(IRequestCycle cycle) {

        // the test recipient is required
        if (StringUtils.isBlank(getTestUser())) {
            addErrorMessage(getMessage("test-invalid-input"));
            return;
        }

        String message = getTestMessage();
        if (StringUtils.isBlank(message)) {
            // A blank message falls back to a fixed text rather than failing.
            message = "Test message";
        }

        NotificationMethod method = getTestNotifyMethod();
        try {
            // if oAuth is being used, validate that the user started the process
            // and stored the necessary info
            if (getConfigManager().getBoolean("notify.smtp.is-oauth")) {
                logger.debug("Sending test email message while using SMTP over OAuth. Checking status first...");
                
                OAuthSMTPManager oAuthSMTPManagerLocal = getoAuthSMTPManager();

                if (oAuthSMTPManagerLocal == null) {
                    addErrorMessage(getMessages().format("error-trying-to-send-oauth-email-notif-when-not-ok", ": " + "OAuth SMTP manager is null"));
                    return;
                }

                if (!oAuthSMTPManagerLocal.isOk()) {
                    logger.debug("Test email with SMTP over OAuth attempted while OAuth is not in an OK state. Blocking this attempt.");
                    addErrorMessage(getMessages().format("error-trying-to-send-oauth-email-notif-when-not-ok", 
                            oAuthSMTPManagerLocal.isWaiting() ? getMessage("error-smtp-oauth-still-waiting"): ""));
                    return;
                }
            }

            // The EMAIL method with an address containing '@' sends straight to that address, with
            // %user% replaced by it. Every other case, including EMAIL with a plain name, looks
            // the value up as a user name.
            if (getTestNotifyMethod() == NotificationMethod.EMAIL && getTestUser().contains("@")) {
                message = message.replaceAll("%user%", getTestUser());
                String formattedMsg = NotificationUtils.formatMessage(getConfigManager(),
                        getCreditUtilities(), message, null, null);
                notificationManager.sendEmailNotification(getTestUser(), formattedMsg, null);
                addStatusMessage(getMessages().format("test-success", getTestUser()));
            } else {
                // A user name with no matching user gives the "test-no-user" error.
                User user = userManager.getUser(getTestUser());
                if (user != null) {
                    String formattedMsg = NotificationUtils.formatMessage(getConfigManager(),
                            getCreditUtilities(), message, user, null);
                    notificationManager.sendNotification(user, null, null, method, formattedMsg,
                            null);
                    addStatusMessage(getMessages().format("test-success", user.getUserName()));
                } else {
                    addErrorMessage(format("test-no-user", getTestUser()));
                    return;
                }
            }
        } catch (Exception e) {
            // Shows the innermost cause, which usually carries the mail or delivery error text.
            Throwable rootCause = Throwables.getRootCause(e);
            addErrorMessage(
                    format("test-failed-sending", rootCause != null ? rootCause.getMessage() : ""));
            logger.error("Error testing notification: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Re-renders this page for the current request, like activate.
     */
    public void editNotifications() {
        getRequestCycle().activate(this);
    }
    
    /**
     * Validates a comma separated list of recipient e-mail addresses and records
     * any errors against the given form component.
     * 
     * @param recipientsString
     * @param formComponentName
     * @return True, if valid recipient(s); false, if invalid
     */
    private boolean validateRecipients(String recipientsString, String formComponentName) {
        // Uses the same form delegate as formSubmit, so errors recorded earlier in the request
        // also make this return false.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        delegate.setFormComponent((IFormComponent) getComponent(formComponentName));
        if (StringUtils.isBlank(recipientsString)) {
            delegate.record(getMessage("no-recipients"), ValidationConstraint.CONSISTENCY);
        } else {
            // Entries are split on commas and trimmed. Example: "a@x, bob" records a
            // "not-email-address" error for "bob". A leading comma yields an empty entry that also
            // fails.
            String[] recipients = StringUtils.stripAll(recipientsString.split(","));
            for (String recipient : recipients) {
                if (!recipient.contains("@")) {
                    delegate.record(format("not-email-address", recipient),
                            ValidationConstraint.CONSISTENCY);
                }
            }
        }

        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return false;
        }
        
        return true;
    }

    /**
     * Built on each call from the SMTP encryption methods, localised for the page locale.
     */
    public IPropertySelectionModel getSmtpEncryptionMethodSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(SMTPEncryptionMethod.getEnumList(),
                getLocale());
    }

    /**
     * Offers the DAILY and HOURLY choices defined in NotifyRefundRequestIntervalEnum.
     */
    public IPropertySelectionModel getRefundRequestIntervalModel() {
        return new LocalizedEnumPropertySelectionModel(NotifyRefundRequestIntervalEnum.getEnumList(),
                getLocale());
    }
    
    /**
     * Returns OAuth SMTP authentication status based on user's chosen option/provider
     * (Google/Outlook, etc.)
     * @return Current status of the OAuth process, or if SMTP authentication is configured
     */
    public String getOauthNotificationStatus() {
        
        // Without OAuth, the status is always "not configured".
        if (!getConfigManager().getBoolean("notify.smtp.is-oauth")) {
            logger.debug("SMTP is not OAUTH type.");
            return OAuthSMTPManager.OAuthNotificationStatus.NOT_CONFIGURED.getLocalizedDescription(getLocale());
        }
        
        // if smtp type is oauth
        if (getConfigManager().getString("notify.smtp.server").contains("gmail") ||
                getConfigManager().getString("notify.smtp.server").contains("google")) {
            // Reading the status also replaces the page's manager field with the provider chosen
            // by server name: gmail or google gives Google, anything else Outlook.
            setoAuthSMTPManager(OAuthSMTPManagerGoogleImpl.getInstance(getConfigManager()));
        }
        else {
            // non-gmail config
            setoAuthSMTPManager(OAuthSMTPManagerOutlookImpl.getInstance(getConfigManager()));
        }
        
        // fallback check
        if (getoAuthSMTPManager() == null || getoAuthSMTPManager().isNotConfigured()) {
            // The manager reports it has no configuration, so it is shown as not configured.
            logger.debug("current oauth manager is somehow still null OR not configured.");
            return OAuthSMTPManager.OAuthNotificationStatus.NOT_CONFIGURED.getLocalizedDescription(getLocale());
        }

        // The localised description of the manager's current state.
        return getoAuthSMTPManager().getStatus().getLocalizedDescription(getLocale());
        
    }

    /**
     * Returns the CSS class of the notification status: "okColor" when the status is OK,
     * a blank string when waiting or not configured, otherwise "errorColor".
     * 
     * @return An empty string, or a CSS class according to the state of the notification status.
     */
    public String getOauthNotificationStatusClass() {

        // The class is derived from the localised status text by substring, so it depends on the
        // words "OK", "Waiting" and "Not Configured" appearing in that text.
        String statusText = getOauthNotificationStatus();

        if (statusText == null) {
            return "";
        }

        // return green text
        if (statusText.contains("OK")) {
            // "OK" is tested first, so text containing both "OK" and "Waiting" gets okColor.
            return "okColor";
        }

        // if the user just needs to complete auth, workflow, return a blank string.
        if (statusText.contains("Waiting") || statusText.contains("Not Configured")) {
            return "";
        }

        return "errorColor";
    }

    /**
     * Appends the current time in milliseconds so each URL differs, followed by the given anchor.
     */
    public String getRefreshUrl(String anchor) {
        return "/app?service=page/OptionsNotify&_=" + System.currentTimeMillis() + "#" + anchor;
    }

    public void setoAuthSMTPManager(OAuthSMTPManager impl) {
        this.oAuthSMTPManager = impl;
    }

    /**
     * Returns the page field when set. Otherwise it picks an instance by stored SMTP type without
     * saving it in the field: "4" gives Google, "5" and "6" give Outlook, and anything else gives
     * null.
     */
    @Nullable
    public OAuthSMTPManager getoAuthSMTPManager() {

        if (this.oAuthSMTPManager != null) {

            return this.oAuthSMTPManager;
        } else {

            OAuthSMTPManager instance = null;

            String smtpType = getConfigManager().getString("notify.smtp.type");

            switch (smtpType) {
                case "4":
                    logger.debug("Page's OAuthSMTPManager currently null, getting an instance for Google");
                    instance = OAuthSMTPManagerGoogleImpl.getInstance(getConfigManager());
                    break;
                case "5":
                case "6":
                    logger.debug("Page's OAuthSMTPManager currently null, getting an instance for Outlook");
                    instance = OAuthSMTPManagerOutlookImpl.getInstance(getConfigManager());
                    break;
                default:
                    instance = null;
                    break;
            }
            return instance;
        }
    }
    
    /**
     * The port key follows client.config.use-ssl. Both a non-blank host and a port above zero are
     * required.
     */
    private boolean isMandatoryUserFacingServerSettingsConfigured(ConfigManager configManager) {
        String userFacingServerHost = configManager.getString("system.network-address.user-facing");

        int userFacingServerPort = configManager.getBoolean("client.config.use-ssl") ?
                        configManager.getInteger("system.network-port-https.user-facing") :
                        configManager.getInteger("system.network-port-http.user-facing");
        
        return StringUtils.isNotBlank(userFacingServerHost) && userFacingServerPort > 0;
    }

    @Autowired
    public void setNotificationSettingsRepository(
            NotificationSettingsRepository notificationSettingsRepository) {
        this.notificationSettingsRepository = notificationSettingsRepository;
    }

    @Autowired
    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Autowired
    public void setPrinterManager(PrinterManager printerManager) {
        this.printerManager = printerManager;
    }

    @Autowired
    public void setEmailPrintingManager(EmailPrintingManager emailPrintingManager) {
        this.emailPrintingManager = emailPrintingManager;
    }

    @Autowired
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Autowired
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

    // CHECKSTYLE:OFF
    public static class NotifyRefundRequestIntervalEnum extends LocalizedEnum {
        private static final long serialVersionUID = 283960056763027672L;
        /**
         * The two interval values; their names are what the save path upper-cases into the
         * schedule type.
         */
        public static final NotifyRefundRequestIntervalEnum DAILY =
                new NotifyRefundRequestIntervalEnum("DAILY");
        public static final NotifyRefundRequestIntervalEnum HOURLY =
                new NotifyRefundRequestIntervalEnum("HOURLY");

        /**
         * LocalizedEnum keeps the name, which getEnumList and the loader's "DAILY" comparison rely
         * on.
         */
        public NotifyRefundRequestIntervalEnum(String name) {
            super(name);
        }

        /**
         * Lists the instances LocalizedEnum holds for this class, for the interval selection
         * model.
         */
        public static List<NotifyRefundRequestIntervalEnum> getEnumList() {
            return LocalizedEnum.getEnumList(NotifyRefundRequestIntervalEnum.class);
        }
    }
    // CHECKSTYLE:ON

    public String getCustomNotificationProgramWarning() {
        // Returns an empty string when an allowed-directory list is configured. Otherwise it
        // returns a warning that names the config key.
        return SecurityConfig.isCustomExecutableAllowedDirectoryListConfigured()
                ? "" // No warning required when allowed directory list is configured
                : format("custom-notify-program-allowed-directory-list-empty",
                        "security.custom-executable.allowed-directory-list");
    }
}
