/*
 * Backs the administrator options page for mobile and bring-your-own-device printing:
 * email-to-print, web print, a universal print switch, spooled-job notifications and mobility
 * print server status. On the first render, performPageRender builds one options map from
 * ConfigManager and the manager services, and the page keeps that map for the form. saveOptions
 * reads the same map back, validates the email-printing fields into the Tapestry
 * ValidationDelegate, and writes config values and manager settings. Email printing options are
 * processed on every save without validator errors, while web print, universal print and common
 * options are written only when the submit action is SAVE_ALL. The remaining public getters turn
 * web print, email printing and mobility print server status into messages, CSS class names and
 * selection models for the page.
 */
package biz.brarorex.pcng.web.pages;

import static biz.brarorex.pcng.domain.webprint.WebPrintServerStatus.Status.RunningOK;
import static biz.brarorex.pcng.domain.webprint.WebPrintServerStatus.Status.StoppedOK;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.mobilityprint.MobilityPrintServerStatus;
import biz.brarorex.pcng.domain.webprint.WebPrintMessage;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingProtocol;
import biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingSecurityScheme;
import biz.brarorex.pcng.service.EmailPrintingManager.EmailPrintingStatus;
import biz.brarorex.pcng.service.EmailVerificationManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.SpooledJobManager;
import biz.brarorex.pcng.service.SpooledJobManager.SpooledJobFromUnknownEmailOption;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.impl.OAuthSMTPManagerGoogleImpl;
import biz.brarorex.pcng.service.impl.emailprinting.GmailUtils;
import biz.brarorex.pcng.service.mobilityprint.MobilityPrintServerStatusCache;
import biz.brarorex.pcng.service.universalprint.UniversalPrintManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.Border;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.util.AdminBorderUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.papercut.server.lang.feature.PaperCutFeatures;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract because the property accessors and services declared below as abstract methods are
 * supplied for the page at runtime. pageBeginRender runs on both the rewind and the render pass of
 * a request.
 */
public abstract class OptionsMobile extends EnablePrintingPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(OptionsMobile.class);

    /**
     * Used by getRefreshUrl to build a page-service URL back to this page.
     */
    public static final String PAGE_NAME = OptionsMobile.class.getSimpleName();

    /**
     * Keys into the options map. The same constant is used when performPageRender fills the map
     * and when saveEmailPrintingOptions reads it back, so one rename keeps both sides in step.
     */
    private static final String OPTION_ENABLE_EMAIL_PRINTING = "enableEmailPrinting";
    private static final String OPTION_EMAIL_PRINTING_HOST = "emailPrintingHost";
    private static final String OPTION_EMAIL_PRINTING_PORT = "emailPrintingPort";
    private static final String OPTION_EMAIL_PRINTING_SECURITY_SCHEME = "emailPrintingSecurityScheme";
    private static final String OPTION_EMAIL_PRINTING_REJECT_UNTRUSTED_CERTIFICATES = "emailPrintingRejectUntrustedCertificates";
    private static final String OPTION_EMAIL_PRINTING_PROTOCOL = "emailPrintingProtocol";
    private static final String OPTION_EMAIL_PRINTING_USER = "emailPrintingUser";
    private static final String OPTION_EMAIL_PRINTING_PASSWORD = "emailPrintingPassword";
    private static final String OPTION_EMAIL_PRINTING_APPLICATION_ID = "emailPrintingApplicationId";
    private static final String OPTION_EMAIL_PRINTING_DIRECTORY_ID = "emailPrintingDirectoryId";
    private static final String OPTION_EMAIL_PRINTING_GMAIL_CLIENT_ID = "emailPrintingGmailClientId";
    private static final String OPTION_EMAIL_PRINTING_GMAIL_CLIENT_SECRET = "emailPrintingGmailClientSecret";
    private static final String OPTION_EMAIL_PRINTING_VERIFY_EMAIL = "emailPrintingVerifyEmail";
    private static final String OPTION_EMAIL_PRINTING_VERIFICATION_TEMPLATE = "emailPrintingVerificationTemplate";
    private static final String OPTION_EMAIL_PRINTING_CONFIRMATION_TEMPLATE = "emailPrintingConfirmationTemplate";
    private static final String OPTION_EMAIL_PRINTING_ATTACHMENT_ERROR_TEMPLATE =
            "emailPrintingAttachmentErrorTemplate";
    private static final String OPTION_EMAIL_PRINTING_GENERAL_ERROR_TEMPLATE = "emailPrintingGeneralErrorTemplate";
    private static final String OPTION_ENABLE_EMAIL_PRINTING_GUEST = "enableEmailPrintingGuest";
    private static final String OPTION_EMAIL_PRINTING_GUEST_USERNAME = "emailPrintingGuestUsername";
    private static final String OPTION_EMAIL_PRINTING_GUEST_INSTRUCTIONS_ENABLE =
            "emailPrintingGuestInstructionsEnable";
    private static final String OPTION_EMAIL_PRINTING_GUEST_INSTRUCTIONS_EMAIL_BODY =
            "emailPrintingGuestInstructionsEmailBody";

    private static final String AUTHORISE_SUBMIT_ACTION = "AUTHORISE";
    /**
     * Compared case-insensitively in save. With this value, web print, universal print and common
     * options are written after the email printing options; with any other value, only the email
     * printing options are processed.
     */
    private static final String SAVE_ALL_SUBMIT_ACTION = "SAVE_ALL";

    /**
     * Null until the first render fills it. A non-null map stops performPageRender from reloading
     * config values over what the form has submitted.
     */
    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(final Map<String, Object> options);

    /**
     * Number of printers whose "email-printing.email" attribute has a value; recalculated on each
     * non-rewind render.
     */
    public abstract int getEmailPrintingPrinters();

    public abstract void setEmailPrintingPrinters(final int numPrinters);

    /**
     * Same as above for the "email-printing.guest-email" attribute.
     */
    public abstract int getGuestEmailPrintingPrinters();

    public abstract void setGuestEmailPrintingPrinters(final int numPrinters);

    /**
     * One entry per web print server known to WebPrintManager, refreshed on every pass of
     * pageBeginRender. An empty set means no server is configured, and a set of two or more counts
     * as a cluster.
     */
    public abstract Set<WebPrintServerStatus> getWebPrintServerStatus();

    public abstract void setWebPrintServerStatus(final Set<WebPrintServerStatus> status);

    public abstract EmailPrintingManager getEmailPrintingManager();

    public abstract EmailVerificationManager getEmailVerificationManager();

    public abstract PrinterManager getPrinterManager();

    public abstract SpooledJobManager getSpooledJobManager();

    public abstract WebPrintManager getWebPrintManager();

    public abstract UserCoordinator getUserCoordinator();

    public abstract UserManager getUserManager();

    public abstract AccountManager getAccountManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    /**
     * Pending job count from WebPrintManager, used by the single-server processing message and the
     * queue messages.
     */
    public abstract void setWebPrintQueueLength(final int i);

    public abstract int getWebPrintQueueLength();

    /**
     * Set to SAVE_ALL when the options map is first built, so a plain form submit saves every
     * section.
     */
    public abstract void setSubmitAction(final String action);

    public abstract String getSubmitAction();

    /**
     * Used to read the universal print switch on render and to switch it off on save.
     */
    @Autowired
    private UniversalPrintManager universalPrintManager;

    /**
     * Source of every mobility print server status shown on the page; each getter below queries it
     * afresh.
     */
    @Autowired
    private MobilityPrintServerStatusCache mobilityPrintServerStatusCache;

    /**
     * Wraps the whole render step in one transaction.
     */
    @Autowired
    private TransactionHelper transactionHelper;

    /**
     * Grants the page only to visits whose access rights include the mobile and
     * bring-your-own-device section right.
     */
    public boolean isAdminAccessAllowed() {
        return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanAccessMobileBYODSection);
    }

    @Override
    public void pageBeginRender(final PageEvent event) {
        // All config and manager reads made while rendering run inside this one transaction.
        transactionHelper.runInTransaction(() -> performPageRender(event));

    }

    /**
     * Fills the options map once, then on non-rewind passes adds the JavaScript labels and printer
     * counts, and on every pass refreshes web print server status and queue length.
     */
    private void performPageRender(PageEvent event) {
        if (getOptions() == null) {
            final Map<String, Object> o = Maps.newHashMap();
            // The map is registered before it is filled; the setters below add to this same
            // instance, so the page sees every value.
            setOptions(o);

            final ConfigManager cm = getConfigManager();
            setUniversalPrintOption(o);
            setEmail2PrintOptions(o, cm);
            setWebPrintOptions(o, cm);
            setCommonOptions(o, cm);
            // Resets the submit action only together with a fresh map, so a later AUTHORISE-style
            // value set by the form is not overwritten on the next render of the same map.
            initialiseSubmitAction();
        }

        // The labels and printer counts only feed rendered output, so they are skipped while the
        // form is being rewound.
        if (!getRequestCycle().isRewinding()) {
            final Border border = (Border) getComponent("border");
            // Each call registers a named, localized label that the page's scripts look up by key.
            AdminBorderUtils.addJsMessage(
                    border,
                    "optionsMenuLabel",
                    border.getString("section-options"));
            AdminBorderUtils.addJsMessage(
                    border,
                    "optionsNotificationsMenuLabel",
                    getRequestCycle().getPage(OptionsNotify.class.getSimpleName()).getMessage("title"));
            AdminBorderUtils.addJsMessage(
                    border,
                    "configurePrinters",
                    getMessage("configure-printers"));
            AdminBorderUtils.addJsMessage(
                    border,
                    "printersMenuLabel",
                    border.getString("section-printers"));
            AdminBorderUtils.addJsMessage(
                    border,
                    "printersPrinterListMenuLabel",
                    getRequestCycle().getPage("PrinterList").getMessage("title"));
            AdminBorderUtils.addJsMessage(border,
                    "emailPrintingSeeAppLog",
                    getMessage("email-printing-see-app-log"));
            AdminBorderUtils.addJsMessage(border,
                    "emailPrintingDisabledNoSmtp",
                    getMessage("email-printing-disabled-no-smtp"));
            AdminBorderUtils.addJsMessage(border,
                    "gcpSetupStep21",
                    getMessage("gcp-setup-step-2.1"));
            AdminBorderUtils.addJsMessage(border,
                    "emailPrintingPortEg",
                    getMessage("email-printing-port-eg"));
            AdminBorderUtils.addJsMessage(border,
                    "gcpConfirmDisableMsg",
                    getMessage("gcp-confirm-disable"));
            AdminBorderUtils.addJsMessage(border,
                    "emailPrintingRegister",
                    getMessage("email-printing-oauth-register"));
            // This label is read as a string from config under
            // "email-printing.ms-imap-oauth.waiting", not from the page messages.
            AdminBorderUtils.addJsMessage(border,
                    "emailPrintingWaiting",
                    getConfigManager().getString("email-printing.ms-imap-oauth.waiting"));
            // Counts printers with a value in their "email-printing.email" attribute, so the page
            // can show how many printers accept email jobs.
            final PrinterFilter filter = new PrinterFilter();
            filter.setAttribHasValue("email-printing.email", true);
            final int printers = getPrinterManager().countPrinters(filter);
            setEmailPrintingPrinters(printers);

            final PrinterFilter guestFilter = new PrinterFilter();
            guestFilter.setAttribHasValue("email-printing.guest-email", true);
            final int guestPrinters = getPrinterManager().countPrinters(guestFilter);
            setGuestEmailPrintingPrinters(guestPrinters);
        }

        // Outside the rewind check so the status getters also see fresh values while the submitted
        // form is processed.
        setWebPrintServerStatus(getWebPrintManager().getWebPrintServerStatus());
        setWebPrintQueueLength(getWebPrintManager().pendingJobCount());
    }

    private void setUniversalPrintOption(Map<String, Object> o) {
        // Only the enabled flag of the universal print manager is loaded;
        // saveUniversalPrintOptions can only switch it off.
        o.put("enableUniversalPrint", universalPrintManager.isEnabled());
    }

    /**
     * Loads connection, OAuth client, verification, template and guest settings. It also changes
     * the manager's status: a STOPPED service is reported as NOT_CONFIGURED from here on.
     */
    private void setEmail2PrintOptions(final Map<String, Object> o, final ConfigManager cm) {
        o.put(OPTION_ENABLE_EMAIL_PRINTING, cm.getBoolean("email-printing.enabled"));
        o.put(OPTION_EMAIL_PRINTING_HOST, cm.getString("email-printing.host"));
        o.put(OPTION_EMAIL_PRINTING_PASSWORD, cm.getString("email-printing.password"));

        // Captured once, so the ERROR check further down sees the status as it was before the
        // STOPPED-to-NOT_CONFIGURED change.
        final EmailPrintingManager.EmailPrintingStatus status = getEmailPrintingManager().getStatus();
        logger.debug("[EMAIL TO PRINT] in status {} ", status);

        o.put(OPTION_EMAIL_PRINTING_APPLICATION_ID,
                getConfigManager().getString("email-printing.ms-imap-oauth.application-id"));
        o.put(OPTION_EMAIL_PRINTING_DIRECTORY_ID,
                getConfigManager().getString("email-printing.ms-imap-oauth.directory-id"));
        o.put(OPTION_EMAIL_PRINTING_GMAIL_CLIENT_ID,
                getConfigManager().getString("email-printing.google-api.client-id"));
        o.put(OPTION_EMAIL_PRINTING_GMAIL_CLIENT_SECRET,
                getConfigManager().getString("email-printing.google-api.client-secret"));

        if (status == EmailPrintingStatus.STOPPED) {
            //Service is not yet started so it is as if not configured
            getEmailPrintingManager().setStatus(EmailPrintingStatus.NOT_CONFIGURED);
        }

        // Stored as a string because saveEmailPrintingOptions trims and parses it, reporting an
        // error for text that is not a positive integer.
        o.put(OPTION_EMAIL_PRINTING_PORT, String.valueOf(cm.getInteger("email-printing.port")));
        // Security scheme, certificate rule and protocol come from the manager as enum or Boolean
        // values, matching the selection models and casts used on save.
        o.put(OPTION_EMAIL_PRINTING_SECURITY_SCHEME, getEmailPrintingManager().getSecurityScheme());
        o.put(OPTION_EMAIL_PRINTING_REJECT_UNTRUSTED_CERTIFICATES,
                getEmailPrintingManager().getRejectUntrustedCertificates());
        o.put(OPTION_EMAIL_PRINTING_PROTOCOL, getEmailPrintingManager().getProtocol());
        // While the service is in ERROR the user field is shown empty. Saving with email printing
        // enabled then fails the user-missing check unless the admin enters the user again.
        if (status != EmailPrintingStatus.ERROR) {
            o.put(OPTION_EMAIL_PRINTING_USER, cm.getString("email-printing.user"));
        } else {
            o.put(OPTION_EMAIL_PRINTING_USER, "");
        }

        // Older configs hold a boolean here; it becomes the fallback for the integer read.
        // Example: a stored true gives fallback 0, "verify on"; false gives 1, verify off with
        // confirmation, matching the values of getEmailPrintingVerifyEmailSelectionModel.
        int verifyEmailDefault = cm.getBoolean("email-printing.verify-email") ? 0 : 1;
        o.put(OPTION_EMAIL_PRINTING_VERIFY_EMAIL, cm.getInteger("email-printing.verify-email", verifyEmailDefault));

        // Adds the four template entries under the same keys that saveEmailPrintingOptions writes
        // back to config.
        setEmailPrintingTemplates(o);

        o.put(OPTION_ENABLE_EMAIL_PRINTING_GUEST, cm.getBoolean("email-printing.guest-printing.enabled"));
        o.put(OPTION_EMAIL_PRINTING_GUEST_USERNAME, cm.getString("email-printing.guest-printing.username"));
        o.put(OPTION_EMAIL_PRINTING_GUEST_INSTRUCTIONS_ENABLE,
                cm.getBoolean("email-printing.guest-printing.instructions.enabled"));
        // The guest instructions body is read from the manager, but saved through the config key
        // "email-printing.guest-printing.instructions.email-body".
        o.put(OPTION_EMAIL_PRINTING_GUEST_INSTRUCTIONS_EMAIL_BODY,
                getEmailPrintingManager().getGuestInstructionsEmailTemplate());
    }

    /**
     * Loads the web print switches, upload limit, group and IP limits, and the intro message
     * template.
     */
    private void setWebPrintOptions(final Map<String, Object> o, final ConfigManager cm) {
        o.put("enableWebPrint", cm.getBoolean("user.web-print.enable"));
        o.put("webPrintMaxUploadMB", cm.getInteger("user.web-print.max-upload-mb"));
        o.put("enableWebPrintLimitGroups", cm.getBoolean("user.web-print.enable-limit-groups"));
        o.put("webPrintLimitGroup", cm.getString("user.web-print.limit-groups"));
        o.put("webPrintLimitIPAddresses", cm.getString("user.web-print.limit-ip-addresses"));
        // "DEFAULT" is a marker for the built-in intro text. Blank or "DEFAULT" is replaced by the
        // localized text, so the form always shows real text; saveWebPrintOptions turns that text
        // back into the marker.
        String webPrintIntroMsg = cm.getString("user.web-print.intro-msg-template", "DEFAULT");
        if (
                StringUtils.isBlank(webPrintIntroMsg)
                || "DEFAULT".equals(webPrintIntroMsg)
        ) {
            webPrintIntroMsg = Messages.getString(WebPrintManager.class, getLocale(), "WebPrintManager.intro-msg");
        }

        o.put("webPrintIntroMsgTemplate", webPrintIntroMsg);
    }

    /**
     * Loads options for jobs from unknown email senders, email verification messages,
     * requires-action notifications and mobility print sign-in with Google. saveCommonOptions
     * writes each key back with a matching cast.
     */
    private void setCommonOptions(final Map<String, Object> o, final ConfigManager cm) {
        o.put("spooledJobFromUnknownEmailOption", getSpooledJobManager().getJobFromUnknownEmailOption());
        o.put(
                "spooledJobFromUnknownEmailCanceledNotificationTitleTemplate",
                getSpooledJobManager().getJobFromUnknownEmailCanceledNotificationTitleTemplate()
        );
        o.put(
                "spooledJobFromUnknownEmailCanceledNotificationMessageTemplate",
                getSpooledJobManager().getJobFromUnknownEmailCanceledNotificationMessageTemplate()
        );

        o.put(
                "emailVerificationVerifyEmailSubjectTemplate",
                getEmailVerificationManager().getVerifyEmailSubjectTemplate());
        o.put(
                "emailVerificationVerifyEmailBodyTemplate",
                getEmailVerificationManager().getVerifyEmailBodyTemplate());
        o.put(
                "emailVerificationSuccessMessage",
                getEmailVerificationManager().getVerifyEmailSuccessMessageTemplate());
        o.put(
                "emailVerificationSuccessLinkToUserWebInterface",
                cm.getBoolean("email-verification.continue-to-user-web-interface")
        );

        o.put(
                "spooledJobRequiresActionNotificationEnabled",
                getSpooledJobManager().isJobRequiresActionNotificationEnabled()
        );
        o.put(
                "spooledJobRequiresActionNotificationTitleTemplate",
                getSpooledJobManager().getJobRequiresActionNotificationTitleTemplate()
        );
        o.put(
                "spooledJobRequiresActionNotificationMessageTemplate",
                getSpooledJobManager().getJobRequiresActionNotificationMessageTemplate()
        );
        // The config key itself serves as the map key for this value.
        o.put(
                "client.spooled-job.requires-action.notify.delay-seconds",
                cm.getInteger("client.spooled-job.requires-action.notify.delay-seconds")
        );

        // Falls back to true when the config key is absent, so sign-in with Google is on by
        // default.
        o.put("mobilityPrintEnableSignInWithGoogle", cm.getBooleanWithDefault("mobility-print.sign-in-with-google.enabled", true));
    }

    /**
     * Field validators fill the delegate before this listener runs. With any error, nothing is
     * saved and only the first error is shown. Otherwise save runs and the change is logged even
     * if saveEmailPrintingOptions then rejects its own section.
     */
    public void saveOptions(final IRequestCycle cycle) {
        final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (!delegate.getHasErrors()) {
            save(delegate);
            logUserActionEvent();
        } else {
            addErrorMessage(delegate.getFirstError().toString());
        }
    }

    /**
     * Email printing is processed first and reports success only when it passed its own checks.
     * The other sections do not depend on that result. Example: with a missing email host and
     * SAVE_ALL, web print options are still written, but no save-success message appears.
     */
    private void save(final ValidationDelegate delegate) {
        final Map<String, Object> options = getOptions();

        final ConfigManager cm = getConfigManager();

        boolean hasSavedEmailPrintingOptions = saveEmailPrintingOptions(options, cm, delegate);

        if (hasSavedEmailPrintingOptions) {
            addStatusMessage(getMessage("save-success"));
        }

        if (SAVE_ALL_SUBMIT_ACTION.equalsIgnoreCase(getSubmitAction())) {
            saveWebPrintOptions(options, cm, delegate);
            saveUniversalPrintOptions(options);
            saveCommonOptions(options, cm);
        }
    }

    /**
     * Records an info entry naming the visiting user against the "OptionsMobile.CHANGE_OPTIONS"
     * key.
     */
    private void logUserActionEvent() {
        getApplicationLogManager().logInfo(
                getClass(),
                "OptionsMobile.CHANGE_OPTIONS",
                ((Visit) getVisit()).getUserName());
    }

    private void initialiseSubmitAction() {
        setSubmitAction(SAVE_ALL_SUBMIT_ACTION);
    }

    /**
     * Writes back what setCommonOptions loaded. Each value is cast to the type it was loaded with,
     * for example Integer for the notify delay and the enum for the unknown-email option, so the
     * form must put the same types back into the map.
     */
    protected void saveCommonOptions(final Map<String, Object> options, final ConfigManager cm) {
        cm.setInteger(
                "client.spooled-job.requires-action.notify.delay-seconds",
                (Integer) options.get("client.spooled-job.requires-action.notify.delay-seconds")
        );
        cm.setBoolean("mobility-print.sign-in-with-google.enabled", (Boolean) options.get("mobilityPrintEnableSignInWithGoogle"));

        getSpooledJobManager().setJobFromUnknownEmailOption(
                (SpooledJobFromUnknownEmailOption) options.get("spooledJobFromUnknownEmailOption")
        );
        getSpooledJobManager().setJobFromUnknownEmailCanceledNotificationTitleTemplate(
                (String) options.get("spooledJobFromUnknownEmailCanceledNotificationTitleTemplate")
        );
        getSpooledJobManager().setJobFromUnknownEmailCanceledNotificationMessageTemplate(
                (String) options.get("spooledJobFromUnknownEmailCanceledNotificationMessageTemplate")
        );
        getEmailVerificationManager().setVerifyEmailSubjectTemplate(
                (String) options.get("emailVerificationVerifyEmailSubjectTemplate")
        );
        getEmailVerificationManager().setVerifyEmailBodyTemplate(
                (String) options.get("emailVerificationVerifyEmailBodyTemplate")
        );
        getEmailVerificationManager().setVerifyEmailSuccessMessageTemplate(
                (String) options.get("emailVerificationSuccessMessage")
        );
        cm.setBoolean(
                "email-verification.continue-to-user-web-interface",
                (Boolean) options.get("emailVerificationSuccessLinkToUserWebInterface")
        );


        getSpooledJobManager().setJobRequiresActionNotificationEnabled(
                (Boolean) options.get("spooledJobRequiresActionNotificationEnabled")
        );
        getSpooledJobManager().setJobRequiresActionNotificationTitleTemplate(
                (String) options.get("spooledJobRequiresActionNotificationTitleTemplate")
        );
        getSpooledJobManager().setJobRequiresActionNotificationMessageTemplate(
                (String) options.get("spooledJobRequiresActionNotificationMessageTemplate")
        );
    }

    /**
     * Any server status at all counts as configured; empty means none.
     */
    public boolean isWebPrintConfigured() {
        return !getWebPrintServerStatus().isEmpty();
    }

    /**
     * Example: two status entries make the page use the clustered messages instead of the
     * single-server ones.
     */
    public boolean isWebPrintClustered() {
        return getWebPrintServerStatus().size() > 1;
    }

    /**
     * Wraps each status for the page and sorts it with WebPrintServerStatusModel.compareTo:
     * servers that are not running first, then by machine name.
     */
    public List<WebPrintServerStatusModel> getWebPrintServers() {
        return getWebPrintServerStatus()
                .stream()
                .map(status -> new WebPrintServerStatusModel(status))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Uses only the first status in the set's iteration order; an empty set is treated as
     * NotConfigured and gets the inactive message. Only RunningOK gets the active message plus the
     * supported-formats list. The bold HTML is passed through the sanitizer before it is returned.
     */
    public String getWebPrintSingleMessage() {
        final WebPrintServerStatus.Status status = getWebPrintServerStatus()
                .stream()
                .findFirst()
                .map(WebPrintServerStatus::getStatus)
                .orElse(WebPrintServerStatus.Status.NotConfigured);

        final String webPrintServer = getMessage("web-print.single.yourWebPrintServer");

        if (status == RunningOK) {
            return WebUtils.sanitizeHtmlContent(format(
                    "web-print.single.serviceActive",
                    bold(webPrintServer)) + " " + supportingFormatsMessage()
            );
        }

        return WebUtils.sanitizeHtmlContent(format("web-print.single.serviceInactive", bold(webPrintServer)));
    }

    /**
     * Counts servers whose status is RunningOK. Example with 3 servers: 3 running gives "all
     * running", 2 running gives "one not running", and with 4 servers, 2 running gives "2 of 4 not
     * running". With none running the plain message is returned without a formats list. A single
     * stopped server hits the one-not-running branch first.
     */
    public String getWebPrintClusteredMessage() {
        final int serverCount = getWebPrintServerStatus().size();
        final long runningServerCount
                = getWebPrintServerStatus()
                .stream()
                .map(WebPrintServerStatus::getStatus)
                .filter(RunningOK::equals)
                .count();
        final String statusMessage;

        if (runningServerCount == serverCount) {
            final String serverCountMessage = format("web-print.clustered.serversCount", serverCount);
            statusMessage = format("web-print.clustered.allServersRunning", bold(serverCountMessage));
        } else if ((serverCount - runningServerCount) == 1) {
            final String serverCountMessage = format("web-print.clustered.oneServerNotRunningServerCount",
                    serverCount);
            statusMessage = format("web-print.clustered.oneServersInError", bold(serverCountMessage));
        } else if (runningServerCount > 0) {
            final String serverCountMessage = format("web-print.clustered.notRunningServerCount",
                    (serverCount - runningServerCount), serverCount);
            statusMessage = format("web-print.clustered.someServersInError", bold(serverCountMessage));
        } else {
            return getMessage("web-print.clustered.noneOfServersActive");
        }

        return WebUtils.sanitizeHtmlContent(statusMessage + " " + supportingFormatsMessage());
    }

    /**
     * Lists the common names of the formats supported across all web print servers, in bold.
     */
    private String supportingFormatsMessage() {
        return format("web-print.supportingFormats", bold(getWebPrintAvailableCommonNames()));
    }

    /**
     * Counts enabled, non-template printers with web print on. Example: 0 gives the not-enabled
     * message, 1 gives the singular wording, 5 gives the count wording "5 printers" in bold.
     */
    public String getWebPrintPrintersEnabledMessage() {
        final Integer printersWithWebPrintCount = getPrintersWithWebPrintCount();

        if (printersWithWebPrintCount == 0) {
            return getMessage("web-print.notEnabledOnPrinters");
        }

        final String printerCount;

        if (printersWithWebPrintCount == 1) {
            printerCount = getMessage("web-print.onePrinter");
        } else {
            printerCount = format("web-print.printersCount", printersWithWebPrintCount);
        }

        return WebUtils.sanitizeHtmlContent(format("web-print.enabledOnPrinters", bold(printerCount)));
    }

    /**
     * Adds raw tags; callers in this page pass the result through WebUtils.sanitizeHtmlContent
     * before returning it.
     */
    private String bold(final String serverCountMessage) {
        return "<b>" + serverCountMessage + "</b>";
    }

    /**
     * The current time in milliseconds makes each URL distinct, so the browser fetches the page
     * again instead of reusing a cached copy; the anchor scrolls to a section.
     */
    public String getRefreshUrl(final String anchor) {
        return "/app?service=page/" + PAGE_NAME + "&_=" + System.currentTimeMillis() + "#" + anchor;
    }

    /**
     * Only checks that an SMTP server name is set. saveEmailPrintingOptions also refuses to save
     * enabled email printing without it.
     */
    public boolean isSmtpConfigured() {
        return !getConfigManager().getString("notify.smtp.server").isEmpty();
    }

    /**
     * A plain substring test on the manager's formats string; a null string also counts as
     * missing.
     */
    public boolean isEmailPrintMicrosoftFormatsMissing() {
        return !StringUtils.contains(getEmailPrintSupportedFormats(), "Microsoft");
    }

    public String getEmailPrintSupportedFormats() {
        return getEmailPrintingManager().getEmailPrintSupportedFormats();
    }

    public String getEmailPrintSignInMessage() {
        return getEmailPrintingManager().getEmailPrintSignInMessage();
    }

    /**
     * True when no running server supports document conversion, including when no server is
     * running at all or the set is empty.
     */
    public boolean isDisplayUpgradeWebPrintWarning() {
        return getWebPrintServerStatus()
                .stream()
                .filter(WebPrintServerStatus::isRunning)
                .noneMatch(WebPrintServerStatus::getSupportsDocumentConversion);
    }

    /**
     * True only when at least one server supports conversion and each such server is either not
     * running or has an error status message. An empty set, or no converting server, gives false.
     */
    public boolean isDisplayWebPrintServerStatusForEmailToPrint() {
        var allSupportingConversion = getWebPrintServerStatus()
                .stream()
                .filter(WebPrintServerStatus::getSupportsDocumentConversion)
                .toList();

        return !allSupportingConversion.isEmpty() && allSupportingConversion
                .stream()
                .allMatch(status -> !status.isRunning() || status.getStatusMessage().isError());
    }

    public boolean isWebPrintMicrosoftFormatsMissing() {
        return !StringUtils.contains(getWebPrintAvailableCommonNames(), "Microsoft");
    }

    public String getEmailPrintingStatus() {
        // The manager's current status is localized with the page locale.
        return getEmailPrintingManager().getStatus().getLocalizedDescription(getLocale());
    }

    /**
     * Reads every email printing field, collects all validation errors onto the delegate, then
     * writes config only if the save flag stayed true. Some writes happen before that decision:
     * clearing OAuth credentials when disabled, creating a missing guest user, and clearing
     * conflicting Gmail client details. It returns whether the email printing options were saved.
     */
    private boolean saveEmailPrintingOptions(final Map<String, Object> options, final ConfigManager cm,
                                             final ValidationDelegate delegate) {
        final boolean emailPrintingEnabled = (Boolean) options.get(OPTION_ENABLE_EMAIL_PRINTING);
        final String emailPrintingHost = (String) options.get(OPTION_EMAIL_PRINTING_HOST);
        // A blank port becomes null here, so the blank check below catches both empty and
        // whitespace-only input.
        String emailPrintingPortAsString = StringUtils.trimToNull((String) options.get(OPTION_EMAIL_PRINTING_PORT));
        // Stays 0 unless a valid port is parsed, and this value is what is written to
        // "email-printing.port".
        int emailPrintingPort = 0;
        final String emailPrintingUser = (String) options.get(OPTION_EMAIL_PRINTING_USER);
        final String emailPrintingPassword = (String) options.get(OPTION_EMAIL_PRINTING_PASSWORD);
        String emailPrintingApplicationId = (String) options.get(OPTION_EMAIL_PRINTING_APPLICATION_ID);
        String emailPrintingDirectoryId = (String) options.get(OPTION_EMAIL_PRINTING_DIRECTORY_ID);
        final String emailPrintingGmailClientId = (String) options.get(OPTION_EMAIL_PRINTING_GMAIL_CLIENT_ID);
        final String emailPrintingGmailClientSecret = (String) options.get(OPTION_EMAIL_PRINTING_GMAIL_CLIENT_SECRET);
        final String verificationTemplate =
                (String) options.get(OPTION_EMAIL_PRINTING_VERIFICATION_TEMPLATE);
        // The protocol is an enum in the map; its string name is compared with the two OAuth
        // protocol names.
        final String emailPrintingProtocol = options.get(OPTION_EMAIL_PRINTING_PROTOCOL).toString();

        final boolean usingOAuth = emailPrintingProtocol.equals("GMAIL_OAUTH")
                || emailPrintingProtocol.equals("MS_IMAP_OAUTH");

        final boolean emailPrintingGuestEnabled = (Boolean) options.get(OPTION_ENABLE_EMAIL_PRINTING_GUEST);
        final String emailPrintingGuestUser = (String) options.get(OPTION_EMAIL_PRINTING_GUEST_USERNAME);
        final boolean emailPrintingGuestInstructionsEnabled = (Boolean) options.get(OPTION_EMAIL_PRINTING_GUEST_INSTRUCTIONS_ENABLE);
        final String emailPrintingGuestInstructionsEmailBody = (String) options.get(OPTION_EMAIL_PRINTING_GUEST_INSTRUCTIONS_EMAIL_BODY);

        // Set to false by each failing check, so every problem is reported in one submit instead
        // of one at a time.
        boolean save = true;

        if (emailPrintingEnabled) {
            // Gmail OAuth is the only protocol that may leave the host blank.
            if (StringUtils.isBlank(emailPrintingHost) && !emailPrintingProtocol.equals("GMAIL_OAUTH")) {
                addError(getMessage("email-printing-host-missing"), delegate, OPTION_EMAIL_PRINTING_HOST);
                save = false;
            }

            // OAuth protocols skip port validation altogether. Other protocols need a positive
            // integer. Example: " 993 " parses to 993, while "0", "-5" and "abc" all report
            // port-invalid.
            if (usingOAuth) {
                emailPrintingPortAsString = "993";
            } else if (StringUtils.isBlank(emailPrintingPortAsString)) {
                addError(getMessage("email-printing-port-invalid"), delegate, OPTION_EMAIL_PRINTING_PORT);
                save = false;
            } else {
                try {
                    emailPrintingPort = Integer.parseInt(emailPrintingPortAsString);
                    if (emailPrintingPort <= 0) {
                        // Non-positive values share the parse-error path, so they get the same
                        // port-invalid message.
                        throw new NumberFormatException();
                    }
                } catch (final NumberFormatException nfe) {
                    addError(getMessage("email-printing-port-invalid"), delegate, OPTION_EMAIL_PRINTING_PORT);
                    save = false;
                }
            }

            // A user is required for every protocol, OAuth included.
            if (StringUtils.isBlank(emailPrintingUser)) {
                addError(getMessage("email-printing-user-missing"),
                        delegate,
                        OPTION_EMAIL_PRINTING_USER);
                save = false;
            }

            if (StringUtils.isBlank(emailPrintingPassword) && !usingOAuth) {
                addError(getMessage("email-printing-password-missing"),
                        delegate,
                        OPTION_EMAIL_PRINTING_PASSWORD);
                save = false;
            }

            // Application and directory ids are required only for MS_IMAP_OAUTH; client id and
            // secret only for GMAIL_OAUTH.
            if (StringUtils.isBlank(emailPrintingApplicationId) && emailPrintingProtocol.equals("MS_IMAP_OAUTH")) {
                addError(getMessage("email-printing-application-id-missing"),
                        delegate,
                        OPTION_EMAIL_PRINTING_APPLICATION_ID);
                save = false;
            }

            if (StringUtils.isBlank(emailPrintingDirectoryId) && emailPrintingProtocol.equals("MS_IMAP_OAUTH")) {
                addError(getMessage("email-printing-directory-id-missing"),
                        delegate,
                        OPTION_EMAIL_PRINTING_DIRECTORY_ID);
                save = false;
            }

            if (StringUtils.isBlank(emailPrintingGmailClientSecret) && emailPrintingProtocol.equals("GMAIL_OAUTH")) {
                addError(getMessage("email-printing-gmail-oauth-client-key-not-set"),
                        delegate,
                        OPTION_EMAIL_PRINTING_GMAIL_CLIENT_SECRET);
                save = false;
            }

            if (StringUtils.isBlank(emailPrintingGmailClientId) && emailPrintingProtocol.equals("GMAIL_OAUTH")) {
                addError(getMessage("email-printing-gmail-oauth-client-id-not-set"),
                        delegate,
                        OPTION_EMAIL_PRINTING_GMAIL_CLIENT_ID);
                save = false;
            }

            // An empty template passes; any other verification template must contain the
            // %verify-link% placeholder.
            if (StringUtils.isNotBlank(verificationTemplate)
                    && !verificationTemplate.contains("%verify-link%")) {
                addError(getMessage("email-printing-verfication-link-missing"),
                        delegate, OPTION_EMAIL_PRINTING_VERIFICATION_TEMPLATE);
                save = false;
            }

            // Reported as a page message instead of a field error, since it depends on
            // notification settings and not on this form.
            if (!isSmtpConfigured()) {
                addErrorMessage(getMessage("gcp-options-require-smtp-warning"));
                save = false;
            }
        } else {
            // Delete all Oauth related credentials
            cm.setString("email-printing.ms-imap-oauth.application-id", "");
            // These writes run before the save decision, so disabling email printing clears the
            // OAuth client details and Gmail refresh token even if a later guest check fails.
            cm.setString("email-printing.ms-imap-oauth.directory-id", "");
            cm.setString("email-printing.google-api.client-id", "");
            cm.setString("email-printing.google-api.client-secret", "");
            cm.setString("email-printing.google-api.refresh-token", "");
            // Clears the Gmail credentials held by GmailUtils as well as the config values above.
            GmailUtils.updateGmailCredentials("", "", false);
        }

        // The guest check runs whether email printing is enabled or not. A non-blank name for a
        // user that does not exist creates that user straight away, before the save flag is known.
        if (emailPrintingGuestEnabled) {
            if (StringUtils.isBlank(emailPrintingGuestUser)) {
                addError(
                        getMessage("email-printing-guest-user-missing"),
                        delegate,
                        OPTION_EMAIL_PRINTING_GUEST_USERNAME
                );
                save = false;
            } else if (!getUserManager().userExists(emailPrintingGuestUser)) {
                createInternalGuestUser(emailPrintingGuestUser);
            }
        }

        // Applies only to Gmail OAuth when outgoing SMTP also uses OAuth against a server name
        // containing "gmail" or "google". Both then must use the same client id and secret.
        if (emailPrintingProtocol.equals("GMAIL_OAUTH")
                && cm.getBoolean("notify.smtp.is-oauth")
                && (cm.getString("notify.smtp.server").contains("gmail")
                || cm.getString("notify.smtp.server").contains("google"))) {
            String smtpClientId = cm.getString("notify.smtp.gmail-oauth-client-id");
            String smtpClientSecret = cm.getString("notify.smtp.gmail-oauth-client-secret");
            OAuthSMTPManagerGoogleImpl googleSMTPOAuthManager = OAuthSMTPManagerGoogleImpl.getInstance(cm);

            // A conflict is raised only if either value differs from the SMTP ones, the SMTP OAuth
            // manager reports ok, and email printing is enabled. The form fields are then cleared,
            // and the stored email printing client details are cleared too if the email printing
            // manager is not ok.
            if ((!emailPrintingGmailClientId.equals(smtpClientId) ||
                    !emailPrintingGmailClientSecret.equals(smtpClientSecret)) &&
                    googleSMTPOAuthManager.isOk() && emailPrintingEnabled) {

                options.put(OPTION_EMAIL_PRINTING_GMAIL_CLIENT_ID, "");
                options.put(OPTION_EMAIL_PRINTING_GMAIL_CLIENT_SECRET, "");

                if (!getEmailPrintingManager().isOk()) {
                    cm.setString("email-printing.google-api.client-id", "");
                    cm.setString("email-printing.google-api.client-secret", "");
                }
                addError(getMessage("email-printing-client-info-conflict-error"),
                        delegate,
                        OPTION_EMAIL_PRINTING_GMAIL_CLIENT_ID);
                save = false;
            }
        }

        // Everything from here runs only when all checks above passed.
        if (save) {
            cm.setBoolean("email-printing.enabled", emailPrintingEnabled);
            cm.setString("email-printing.host", emailPrintingHost);
            cm.setInteger("email-printing.port", emailPrintingPort);
            if (!usingOAuth) {
                // The security scheme is kept unchanged for OAuth protocols.
                getEmailPrintingManager().setSecurityScheme((EmailPrintingSecurityScheme) options.get(OPTION_EMAIL_PRINTING_SECURITY_SCHEME));
            }

            // Changed OAuth client details have not been verified yet
            if (isOAuthClientDetailsChanged(emailPrintingApplicationId, emailPrintingDirectoryId,
                    emailPrintingGmailClientId, emailPrintingGmailClientSecret,
                    (EmailPrintingProtocol) options.get(OPTION_EMAIL_PRINTING_PROTOCOL))) {
                getConfigManager().setBoolean("email-printing.oauth.client-details-ok", false);
            }

            // Must follow the comparison above, which reads the stored protocol and client
            // details; setting the protocol or writing the ids first would hide the change.
            getEmailPrintingManager().setProtocol((EmailPrintingProtocol) options.get(OPTION_EMAIL_PRINTING_PROTOCOL));
            cm.setInteger("email-printing.verify-email", (Integer) options.get(OPTION_EMAIL_PRINTING_VERIFY_EMAIL));

            getEmailPrintingManager().setRejectUntrustedCertificates((Boolean) options.get(
                    OPTION_EMAIL_PRINTING_REJECT_UNTRUSTED_CERTIFICATES));

            // The password is stored for every protocol, blank or not.
            cm.setString("email-printing.user", emailPrintingUser);
            cm.setString("email-printing.password", emailPrintingPassword);
            cm.setString("email-printing.ms-imap-oauth.application-id", emailPrintingApplicationId);
            cm.setString("email-printing.ms-imap-oauth.directory-id", emailPrintingDirectoryId);
            cm.setString("email-printing.google-api.client-id", emailPrintingGmailClientId);
            cm.setString("email-printing.google-api.client-secret", emailPrintingGmailClientSecret);

            cm.setString("email-printing.verification-template",
                    (String) options.get(OPTION_EMAIL_PRINTING_VERIFICATION_TEMPLATE));
            cm.setString("email-printing.confirmation-template",
                    (String) options.get(OPTION_EMAIL_PRINTING_CONFIRMATION_TEMPLATE));
            cm.setString("email-printing.attachment-error-template",
                    (String) options.get(OPTION_EMAIL_PRINTING_ATTACHMENT_ERROR_TEMPLATE));
            cm.setString("email-printing.general-error-template",
                    (String) options.get(OPTION_EMAIL_PRINTING_GENERAL_ERROR_TEMPLATE));

            cm.setBoolean("email-printing.guest-printing.enabled", emailPrintingGuestEnabled);
            cm.setString("email-printing.guest-printing.username", emailPrintingGuestUser);
            cm.setBoolean("email-printing.guest-printing.instructions.enabled",
                    emailPrintingGuestInstructionsEnabled);
            cm.setString("email-printing.guest-printing.instructions.email-body",
                    emailPrintingGuestInstructionsEmailBody);

            // The waiting flags mark an OAuth connection awaiting authorisation. For Gmail the
            // manager status is also set to WAITING before the start/stop branch below reads it.
            if (emailPrintingProtocol.equals("MS_IMAP_OAUTH")) {
                cm.setBoolean("email-printing.ms-imap-oauth.waiting", true);
            }
            if (emailPrintingProtocol.equals("GMAIL_OAUTH")) {
                cm.setBoolean("email-printing.gmail-oauth.waiting", true);
                getEmailPrintingManager().setStatus(EmailPrintingStatus.WAITING);
                logger.debug("[Options Mobile] current email printing status is {}", getEmailPrintingManager().getStatus());
            }
            // Reloads the four template entries from the manager after they were written to
            // config, so the form re-renders from the manager's values.
            setEmailPrintingTemplates(options);

            // Enabled and not in error: the service starts. Enabled and in error: it stops, unless
            // an OAuth protocol already has verified client details. Disabled: it stops and the
            // stored OAuth tokens and ids are wiped.
            if (emailPrintingEnabled) {
                if (getEmailPrintingManager().isError()) {
                    if (!(usingOAuth && getConfigManager().getBoolean("email-printing.oauth.client-details-ok"))) {
                        getEmailPrintingManager().stopService();
                        logger.debug("[EMAIL TO PRINT] in ERROR, stopped");
                    }
                } else {
                    logger.debug("[EMAIL TO PRINT] Start service ");
                    getEmailPrintingManager().startService();
                }
            } else {
                getEmailPrintingManager().stopService();

                // Delete all OAuth related credentials if emailPrinting is disabled
                getConfigManager().setLongString("email-printing.ms-imap-oauth.refresh-token", "");
                getConfigManager().setInteger("email-printing.ms-imap-oauth.expires-in", 0);
                getConfigManager().setString("email-printing.ms-imap-oauth.application-id", "");
                getConfigManager().setString("email-printing.ms-imap-oauth.directory-id", "");
                getConfigManager().setString("email-printing.google-api.client-id", "");
                getConfigManager().setString("email-printing.google-api.client-secret", "");
                getEmailPrintingManager().setEmailPrintSignInMessage("");
                emailPrintingApplicationId = "";
                emailPrintingDirectoryId = "";
            }
        }

        return save;
    }

    /**
     * True when any stored OAuth client value or the stored protocol differs from what is about to
     * be saved. Example: switching from IMAP to GMAIL_OAUTH with unchanged blank ids still returns
     * true because the protocol changed. The directory id comparison uses StringUtils.equals, so
     * two nulls count as equal.
     */
    private boolean isOAuthClientDetailsChanged(
            String outlookApplicationIdToSave,
            String outlookDirectoryIdToSave,
            String gmailClientIdToSave,
            String gmailClientSecretToSave,
            EmailPrintingProtocol emailPrintingProtocolToSave) {
        String clientIdInConfig = getConfigManager().getString("email-printing.google-api.client-id");
        String clientSecretInConfig = getConfigManager().getString("email-printing.google-api.client-secret");
        String outlookAppId = getConfigManager().getString("email-printing.ms-imap-oauth.application-id");
        String outlookDirectoryId = getConfigManager().getString("email-printing.ms-imap-oauth.directory-id");
        EmailPrintingProtocol protocol = getEmailPrintingManager().getProtocol();

        boolean gmailDetailsChanged = !gmailClientIdToSave.equals(clientIdInConfig)
                || !gmailClientSecretToSave.equals(clientSecretInConfig);

        boolean outlookClientDetailsChanged = !outlookApplicationIdToSave.equals(outlookAppId)
                || !StringUtils.equals(outlookDirectoryIdToSave, outlookDirectoryId);

        boolean printingProtocolChanged = !protocol.equals(emailPrintingProtocolToSave);

        return gmailDetailsChanged || outlookClientDetailsChanged || printingProtocolChanged;
    }

    /**
     * This page can only switch universal print off. Example: an unchecked box while the manager
     * is enabled disables it; a checked box while it is disabled changes nothing.
     */
    private void saveUniversalPrintOptions(final Map<String, Object> options) {
        if (!(Boolean)options.get("enableUniversalPrint") && universalPrintManager.isEnabled()) {
            universalPrintManager.setEnabled(false);
        }
    }

    /**
     * Creates the guest user with an empty second argument, then clears the restricted flag on its
     * built-in account when both the user and the account can be loaded.
     */
    private void createInternalGuestUser(final String guestUsername) {
        logger.info("Create guest user: {}", guestUsername);
        getUserCoordinator().createInternalUser(guestUsername, "");
        final User u = getUserManager().getUser(guestUsername);
        if (u != null) {
            final Account account = u.getBuiltInUserAccount();
            if (account != null) {
                account.setRestricted(false);
            }
        }
    }

    /**
     * Writes web print settings straight to config; the delegate is not used for any check here.
     */
    private void saveWebPrintOptions(final Map<String, Object> options, final ConfigManager cm, final ValidationDelegate delegate) {
        final boolean enableWebPrint = (Boolean) options.get("enableWebPrint");
        final Integer webPrintMaxUploadMB = (Integer) options.get("webPrintMaxUploadMB");
        final boolean enableWebPrintLimitGroups = (Boolean) options.get("enableWebPrintLimitGroups");
        final String webPrintLimitGroup = (String) options.get("webPrintLimitGroup");
        final String webPrintLimitIPAddresses = (String) options.get("webPrintLimitIPAddresses");
        String webPrintIntroMsgTemplate = (String) options.get("webPrintIntroMsgTemplate");
        final String defaultWebPrintIntroMsgTemplate
                = Messages.getString(WebPrintManager.class, getLocale(), "WebPrintManager.intro-msg");
        // Blank input, "DEFAULT", or text equal to the localized default is stored as the
        // "DEFAULT" marker, while the map gets the localized text for the form. Example: saving
        // the default text unchanged stores "DEFAULT", not the text.
        if (
                (StringUtils.isBlank(webPrintIntroMsgTemplate))
                        || (StringUtils.trimToEmpty(webPrintIntroMsgTemplate).equals("DEFAULT"))
                        || (webPrintIntroMsgTemplate.equals(defaultWebPrintIntroMsgTemplate))
        ) {
            webPrintIntroMsgTemplate = "DEFAULT";
            options.put("webPrintIntroMsgTemplate", defaultWebPrintIntroMsgTemplate);
        }

        cm.setBoolean("user.web-print.enable", enableWebPrint);
        cm.setInteger("user.web-print.max-upload-mb", webPrintMaxUploadMB);
        cm.setBoolean("user.web-print.enable-limit-groups", enableWebPrintLimitGroups);
        cm.setString("user.web-print.limit-groups", webPrintLimitGroup);
        cm.setString("user.web-print.limit-ip-addresses", webPrintLimitIPAddresses);
        cm.setString("user.web-print.intro-msg-template", webPrintIntroMsgTemplate);
    }

    public String getGcpConfirmDisableMsg() {
        // Escaped for use inside a single-quoted JavaScript string.
        return WebUtils.escapeForSingleQuotedJSString(getMessage("gcp-confirm-disable"));
    }

    /**
     * Wraps the localized console label in an anchor that opens in a new window, then passes that
     * markup as the argument of the step 3.1 message.
     */
    public String formatGcpSetupStep31Msg() {
        final StringBuilder link = new StringBuilder();
        link.append("<a href=\"https://www.google.com/cloudprint#printers\" target=\"_blank\">");
        link.append(getMessage("gcp-management-console"));
        link.append("</a>");
        return format("gcp-setup-step-3.1", link);
    }


    /**
     * Looks only at the first status in iteration order. An empty set counts as in error, and any
     * status other than RunningOK is an error.
     */
    public boolean isWebPrintServerInError() {
        return getWebPrintServerStatus()
                .stream()
                .findFirst()
                .map(WebPrintServerStatus::getStatus)
                .map(s -> !RunningOK.equals(s))
                .orElse(true);
    }

    /**
     * allMatch on an empty set is true, so no servers at all also reports all running.
     */
    public boolean isAllWebPrintServersRunningOk() {
        return getWebPrintServerStatus()
                .stream()
                .map(WebPrintServerStatus::getStatus)
                .allMatch(RunningOK::equals);
    }

    /**
     * Null when there are no web print servers; otherwise the text for the first status.
     */
    @Nullable
    public String getWebPrintServerStatusText() {
        return getWebPrintServerStatus()
                .stream()
                .findFirst()
                .map(this::getWebPrintStatusMessage)
                .orElse(null);
    }

    /**
     * Checks in order: not configured, stopped, no status message (error or ok text), the
     * processing-job message key (clustered text or the single text with queue length), and
     * finally the message's own localized text.
     */
    private String getWebPrintStatusMessage(final WebPrintServerStatus status) {
        if (!status.isConfigured()) {
            return getMessage("web-print-server-status-not-configured");
        }

        if (status.getStatus() == StoppedOK) {
            return getMessage("web-print-server-status-stopped");
        }

        final WebPrintMessage statusMsg = status.getStatusMessage();

        if (statusMsg == null) {
            if (status.isInError()) {
                return getMessage("web-print-server-status-error");
            }
            return getMessage("web-print-server-status-ok");
        }

        // Messages without a bundle key count as not processing.
        final boolean isProcessingMsg = statusMsg.getMessageBundleKey()
                .map(key -> key.equals("WebPrintMessage.processing-job"))
                .orElse(false);

        if (isProcessingMsg) {
            if (isWebPrintClustered()) {
                return getMessage("web-print.clustered.processing-job");
            }

            return format("web-print.single.processing-job", getWebPrintQueueLength());
        }

        return statusMsg.getMessage(getLocale());
    }

    public String getWebPrintAvailableCommonNames() {
        return getWebPrintAvailableCommonNames(getWebPrintServerStatus());
    }

    /**
     * Gathers the supported types of every server, maps each to a common name, drops types with no
     * common name and duplicates, and joins the rest with ", ". Example: two servers that both
     * support the same format list its name once.
     */
    private String getWebPrintAvailableCommonNames(final Set<WebPrintServerStatus> status) {
        return status
                .stream()
                .map(WebPrintServerStatus::getSupportedTypes)
                .flatMap(Collection::stream)
                .map(m -> Optional.ofNullable(MimeTypeUtils.getCommonNameFromMimeType(m)))
                .filter(Optional::isPresent).map(Optional::get)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * Counts only enabled printers that are not templates and have web print switched on.
     */
    private Integer getPrintersWithWebPrintCount() {
        final PrinterFilter filter = new PrinterFilter();
        filter.setDisabled(false);
        filter.setIncludeTemplate(false);
        filter.setWebPrintEnabled(true);
        return getPrinterManager().countPrinters(filter);
    }

    /**
     * Machine and version come from the first status in iteration order, or null when there is
     * none.
     */
    @Nullable
    public String getWebPrintServerMachine() {
        return getWebPrintServerStatus()
                .stream()
                .findFirst()
                .map(WebPrintServerStatus::getMachine)
                .orElse(null);
    }

    @Nullable
    public String getWebPrintServerVersion() {
        return getWebPrintServerStatus()
                .stream()
                .findFirst()
                .map(WebPrintServerStatus::getVersion)
                .orElse(null);
    }

    /**
     * Switches the response to the printer list page.
     */
    public void goToPrinterList(final IRequestCycle cycle) {
        final PrinterList list = (PrinterList) cycle.getPage("PrinterList");
        getRequestCycle().activate(list);
    }

    /**
     * Switches the response to the page named "PrinterGlobalOptions".
     */
    public void goToPrintersNotificationOptions(final IRequestCycle cycle) {
        getRequestCycle().activate(cycle.getPage("PrinterGlobalOptions"));
    }

    /**
     * A new model is built on each call, using the page locale for the labels.
     */
    public IPropertySelectionModel getEmailPrintingSecuritySchemeModel() {
        return new EmailPrintingSecuritySchemeModel(getLocale());
    }

    public IPropertySelectionModel getEmailPrintingProtocolModel() {
        return new EmailPrintingProtocolModel(getLocale());
    }

    /**
     * Mirrors the MS_IMAP_OAUTH feature flag.
     */
    public boolean isImapAuth() {
        if (PaperCutFeatures.MS_IMAP_OAUTH.isActive()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * The values 0, 1 and 2 are what is stored under "email-printing.verify-email"; each label at
     * the same position describes its value.
     */
    public IPropertySelectionModel getEmailPrintingVerifyEmailSelectionModel() {
        return new ValueAndLabelSelectionModel(
                ImmutableList.of(0, 1, 2),
                ImmutableList.of(
                        getMessage("email-printing-verify-on"),
                        getMessage("email-printing-verify-off-confirmation"),
                        getMessage("email-printing-verify-off-confirmation-off")));
    }

    /**
     * Offers every SpooledJobFromUnknownEmailOption value, labelled in the page locale.
     */
    public IPropertySelectionModel getSpooledJobUnknownEmailSelectionModel() {
        return new SpooledJobUnknownEmailModel(getLocale());
    }

    /**
     * Lists every security scheme in enum order. Index, value and option all come from the same
     * array, and translateValue maps the submitted enum name back with valueOf, which throws on an
     * unknown name.
     */
    private static class EmailPrintingSecuritySchemeModel implements IPropertySelectionModel {
        private final EmailPrintingSecurityScheme[] _values = EmailPrintingSecurityScheme.values();
        private final Locale _locale;

        public EmailPrintingSecuritySchemeModel(final Locale locale) {
            _locale = locale;
        }

        @Override
        public EmailPrintingSecurityScheme translateValue(final String value) {
            return EmailPrintingSecurityScheme.valueOf(value);
        }

        @Override
        public String getValue(final int index) {
            return _values[index].name();
        }

        @Override
        public int getOptionCount() {
            return _values.length;
        }

        @Override
        public Object getOption(final int index) {
            return _values[index];
        }

        @Override
        public String getLabel(final int index) {
            return _values[index].getLocalizedDescription(_locale);
        }
    }

    /**
     * Offers every protocol while the MS_IMAP_OAUTH feature is active; otherwise only POP3, IMAP
     * and GMAIL_OAUTH. translateValue still accepts any enum name.
     */
    private static class EmailPrintingProtocolModel implements IPropertySelectionModel {
        private final EmailPrintingProtocol[] _values;
        private final Locale _locale;

        public EmailPrintingProtocolModel(final Locale locale) {
            if (PaperCutFeatures.MS_IMAP_OAUTH.isActive()) {
                _values = EmailPrintingProtocol.values();
            } else {
                _values = new EmailPrintingProtocol[] {
                    EmailPrintingProtocol.POP3,
                    EmailPrintingProtocol.IMAP,
                    EmailPrintingProtocol.GMAIL_OAUTH
                };
            }
            _locale = locale;
        }

        @Override
        public EmailPrintingProtocol translateValue(final String value) {
            return EmailPrintingProtocol.valueOf(value);
        }

        @Override
        public String getValue(final int index) {
            return _values[index].name();
        }

        @Override
        public int getOptionCount() {
            return _values.length;
        }

        @Override
        public Object getOption(final int index) {
            return _values[index];
        }

        @Override
        public String getLabel(final int index) {
            return _values[index].getLocalizedDescription(_locale);
        }
    }

    /**
     * Same pattern as the security scheme model, over the SpooledJobFromUnknownEmailOption enum.
     */
    private static class SpooledJobUnknownEmailModel implements IPropertySelectionModel {
        private final SpooledJobFromUnknownEmailOption[] _values = SpooledJobFromUnknownEmailOption.values();
        private final Locale _locale;

        public SpooledJobUnknownEmailModel(final Locale locale) {
            _locale = locale;
        }

        @Override
        public SpooledJobFromUnknownEmailOption translateValue(final String value) {
            return SpooledJobFromUnknownEmailOption.valueOf(value);
        }

        @Override
        public String getValue(final int index) {
            return _values[index].name();
        }

        @Override
        public int getOptionCount() {
            return _values.length;
        }

        @Override
        public Object getOption(final int index) {
            return _values[index];
        }

        @Override
        public String getLabel(final int index) {
            return _values[index].getLocalizedDescription(_locale);
        }
    }

    /**
     * Switches to the notification options page; goToAppLog below does the same for the
     * application log.
     */
    public void goToNotificationOptions(IRequestCycle cycle) {
        final OptionsNotify page = (OptionsNotify) cycle.getPage("OptionsNotify");
        getRequestCycle().activate(page);
    }

    public void goToAppLog(IRequestCycle cycle) {
        final ApplicationLog page = (ApplicationLog) cycle.getPage("ApplicationLog");
        getRequestCycle().activate(page);
    }

    /**
     * The tab name is taken from the border component's messages, matching the label shown in its
     * menu.
     */
    public String getAppLogTabName() {
        return getComponent("border").getMessage("section-logs");
    }

    /**
     * True only for ERROR; other non-OK states are not counted.
     */
    public boolean isEmailPrintingError() {
        return getEmailPrintingManager().getStatus() == EmailPrintingStatus.ERROR;
    }

    /**
     * Maps ERROR to "errorColor" and OK to "okColor"; every other status gets an empty class.
     */
    public String getEmailPrintingStatusClass() {
        final String s;
        switch (getEmailPrintingManager().getStatus()) {
            case ERROR:
                s = "errorColor";
                break;
            case OK:
                s = "okColor";
                break;
            default:
                s = "";
                break;
        }
        return s;

    }

    public boolean isWebPrintQueueEmpty() {
        return getWebPrintQueueLength() == 0;
    }

    /**
     * Example: 1 gives the singular message; 0 or 3 use the count message with that number.
     */
    public String getDocumentsInQueueMessage() {
        final int length = getWebPrintQueueLength();
        if (length == 1) {
            return getMessage("web-print.oneDocumentInQueue");
        } else {
            return format("web-print.documentsInQueue", length);
        }
    }

    /**
     * Copies the manager's four current templates into the map; called on first render and again
     * after a successful email printing save.
     */
    private void setEmailPrintingTemplates(final Map<String, Object> options) {
        options.put(OPTION_EMAIL_PRINTING_VERIFICATION_TEMPLATE,
                getEmailPrintingManager().getVerificationTemplate());
        options.put(OPTION_EMAIL_PRINTING_CONFIRMATION_TEMPLATE,
                getEmailPrintingManager().getConfirmationTemplate());
        options.put(OPTION_EMAIL_PRINTING_ATTACHMENT_ERROR_TEMPLATE,
                getEmailPrintingManager().getAttachmentErrorTemplate());
        options.put(OPTION_EMAIL_PRINTING_GENERAL_ERROR_TEMPLATE,
                getEmailPrintingManager().getGeneralErrorTemplate());
    }

    /**
     * Per-server row for the page with public final fields. It is an inner class so it can use the
     * page's getWebPrintStatusMessage. Its formats come from getMimeHandlerStatus, not from the
     * getSupportedTypes list used for the page-wide formats.
     */
    public class WebPrintServerStatusModel implements Comparable<WebPrintServerStatusModel> {
        public final String supportedTypes;
        public final String statusMessage;
        public final boolean isRunning;

        public final String version;
        public final String machine;

        WebPrintServerStatusModel(final WebPrintServerStatus webPrintServerStatus) {
            this.supportedTypes = webPrintServerStatus
                    .getMimeHandlerStatus()
                    .stream()
                    .map(m -> Optional.ofNullable(
                            MimeTypeUtils.getCommonNameFromMimeType(m)))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .distinct()
                    .collect(Collectors.joining(", "));
            this.statusMessage = getWebPrintStatusMessage(webPrintServerStatus);
            this.isRunning = RunningOK.equals(webPrintServerStatus.getStatus());
            this.version = webPrintServerStatus.getVersion();
            this.machine = webPrintServerStatus.getMachine();
        }

        /**
         * Servers not running sort before running ones; within the same state, by machine name
         * ignoring case. A null machine on this side sorts first. Example: running "b", running
         * "A", stopped "z" give z, A, b.
         */
        @Override
        public int compareTo(final WebPrintServerStatusModel o) {
            if (o == null) {
                return 1;
            } else if (this.isRunning == o.isRunning) {
                if (machine != null) {
                    return machine.compareToIgnoreCase(o.machine);
                } else {
                    return -1;
                }
            } else if (this.isRunning) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Orders servers OFFLINE, ERROR, WARNING, OK so problems come first. The sort is stable, so
     * servers in one group keep the cache's order, and the switch has no default, so every status
     * value must have a case.
     */
    public List<MobilityPrintServerStatus> getMobilityPrintServerStatuses() {

        return mobilityPrintServerStatusCache.getAllStatuses()
                .stream()
                .sorted(Comparator.comparingInt(status -> {
                    return switch (status.getStatus()) {
                        case OFFLINE -> 0;
                        case ERROR -> 1;
                        case WARNING -> 2;
                        case OK -> 3;
                    };
                }))
                .collect(Collectors.toList());
    }

    public String getMPServerStatusMessage(final MobilityPrintServerStatus mpServer) {
        // Builds the key from the lowercased status name. Example: WARNING reads
        // "mobility-print.server-warning".
        return getMessage("mobility-print.server-" + mpServer.getStatus().name().toLowerCase());
    }

    /**
     * With more than one server, shows a count. With one, only OK gets the ok message; WARNING,
     * ERROR and OFFLINE all get the error message. With none, returns an empty string.
     */
    public String getMobilityPrintServersMessage() {
        final List<MobilityPrintServerStatus> statuses = mobilityPrintServerStatusCache.getAllStatuses();
        int noServers = statuses.size();
        if (noServers > 1) {
            return format("mobility-print.servers-running", noServers);
        } else if (noServers == 1) {
            MobilityPrintServerStatus.Status singleStatus = statuses.getFirst().getStatus();

            if (singleStatus == MobilityPrintServerStatus.Status.OK) {
                return getMessage("mobility-print.single-ok-server-running");
            } else {
                return getMessage("mobility-print.single-error-server-running");
            }
        } else {
            return "";
        }
    }

    /**
     * Example: 1 server not OK gives the singular message, 3 give the count message, 0 gives an
     * empty string.
     */
    public String getMobilityPrintServerAttentionMessage() {
        final long count = getNumberOfServersNotOk();

        if (count == 1) {
            return getMessage("mobility-print.single-server-needs-attention");
        }
        if (count > 1) {
            return format("mobility-print.servers-needing-attention", count);
        }
        return "";
    }

    /**
     * Counts WARNING, ERROR and OFFLINE servers alike as not OK.
     */
    public long getNumberOfServersNotOk() {
        return mobilityPrintServerStatusCache.getAllStatuses().stream()
                .filter(server -> server.getStatus() != MobilityPrintServerStatus.Status.OK)
                .count();
    }

    /**
     * These four predicates let the page test a single server's status.
     */
    public boolean isOk(MobilityPrintServerStatus mobilityPrintServerStatus) {
        return (mobilityPrintServerStatus.getStatus() == MobilityPrintServerStatus.Status.OK);
    }

    public boolean isOffline(MobilityPrintServerStatus mobilityPrintServerStatus) {
        return (mobilityPrintServerStatus.getStatus() == MobilityPrintServerStatus.Status.OFFLINE);
    }

    public boolean isWarning(MobilityPrintServerStatus mobilityPrintServerStatus) {
        return (mobilityPrintServerStatus.getStatus() == MobilityPrintServerStatus.Status.WARNING);
    }

    public boolean isError(MobilityPrintServerStatus mobilityPrintServerStatus) {
        return (mobilityPrintServerStatus.getStatus() == MobilityPrintServerStatus.Status.ERROR);
    }

    /**
     * Every status other than OFFLINE, ERROR and WARNING, that is OK, maps to "server-ok".
     */
    public String getMobilityPrintServerStatusClass(MobilityPrintServerStatus mobilityPrintServerStatus) {
        return switch (mobilityPrintServerStatus.getStatus()) {
            case OFFLINE -> "server-offline";
            case ERROR -> "server-error";
            case WARNING -> "server-warn";
            default -> "server-ok";
        };
    }

    public String getMobilityPrintManualLink() {
        // Builds the manual link for the mobility print section from its path within the manual.
        return ManualLink.buildManualLink("applicationserver/mobile-mobility-print");
    }

}
