/*
 * Backs the advanced options admin page: each render fills a form map from configuration and
 * services once, and on every non-rewind render rebuilds the password caching rows from server
 * config. On submit, performSave reads that same map back, checks it, and writes it to
 * ConfigManager and services in a fixed order. It returns at the first failed check, and settings
 * written by earlier steps are not reverted here. Render and save each run inside one
 * transactionHelper transaction. PagePasswordCachingConfig keeps each row's enabled state as
 * rendered and as submitted, so the enabled-by stamp is written only on an off-to-on change. The
 * other getters feed the template with selection models, health API URLs carrying the API key,
 * JavaScript snippets, and navigation to other pages.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ExternalUserLookupSQLMapsToEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.PasswordCachingConfig;
import biz.brarorex.pcng.server.SecurityConfig;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AnalyticsConfigurationService;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.DeviceEndOfLifeService;
import biz.brarorex.pcng.service.ExternalUserLookupManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.diagnostics.JavaDiagnostics;
import biz.brarorex.pcng.service.scan.CloudServicesDataCentreEnum;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.WebSsoLoginMode;
import biz.brarorex.pcng.web.WebSsoMethod;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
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

/**
 * Abstract so the framework can supply the abstract property accessors below. As a
 * PageRenderListener, pageBeginRender runs before every render of this page, both normal renders
 * and form rewinds.
 */
public abstract class OptionsAdvanced extends OptionsPage implements PageRenderListener {
    private final static Logger logger = LoggerFactory.getLogger(OptionsAdvanced.class);

    /**
     * Suffixes appended to each caching config's property name. They store who enabled the config
     * and when (epoch milliseconds); savePasswordCachingOptions writes them and performPageRender
     * reads them back for the audit text.
     */
    private static final String ENABLED_BY_SUFFIX = ".enabled-by";
    private static final String ENABLED_ON_SUFFIX = ".enabled-on";
    public static final String PAGE_NAME = "OptionsAdvanced";

    /**
     * Taken at the start of each render, so isDeviceIntegrationEnabled and
     * isShowDeviceEnableWarning read this copy rather than asking the device manager again.
     */
    private boolean isDeviceIntegrationEnabled;
    private ServerConfig serverConfig;
    private TransactionHelper transactionHelper;
    private JavaDiagnostics javaDiagnostics;
    private AnalyticsConfigurationService analyticsConfigurationService;
    private CloudServicesActivation cloudServicesActivation;

    /**
     * Null until performPageRender fills it; getPageOptions refuses to work while it is still
     * null.
     */
    @Nullable
    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(Map<String, Object> options);

    public abstract String getSelectedButton();

    /**
     * Rows are built on non-rewind renders; the form's checkboxes bind their enabled and ID-auth
     * flags into these same objects before savePasswordCachingOptions reads them.
     */
    public abstract List<PagePasswordCachingConfig> getPasswordCachingConfigs();

    public abstract void setPasswordCachingConfigs(List<PagePasswordCachingConfig> configs);

    public abstract SystemManager getSystemManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract ExternalUserLookupManager getExternalUserLookupManager();

    public abstract UserManager getUserManager();

    public abstract AuthenticationManager getAuthenticationManager();

    public abstract ServerManager getServerManager();

    public abstract DeviceEndOfLifeService getDeviceEndOfLifeService();

    public void pageBeginRender(PageEvent event) {
        // The entire render process runs inside a single transaction.
        transactionHelper.runInTransaction(()-> performPageRender(event));
    }

    private  void performPageRender(PageEvent event) {
        // Read inside the render transaction so the page and the warning flag agree with the
        // manager's state at the time of this render.
        isDeviceIntegrationEnabled = getExtDeviceManager().isExtDeviceIntegrationEnabled();

        // The map is only created when absent, so values bound into it during a rewind are not
        // overwritten by the stored configuration.
        if (getOptions() == null){
            setOptions(createOptionsMap());
        }

        // During a rewind the submitted checkboxes are written into the existing rows; building
        // new rows here would replace them with the stored state and lose the user's changes.
        if (!event.getRequestCycle().isRewinding()) {
            getExtDeviceManager().setupPasswordCaching();

            List<PagePasswordCachingConfig> configs =  new Vector<>();
            // One page row per caching config known to the server config, in the order it returns
            // them.
            for (PasswordCachingConfig config : serverConfig.getPasswordCachingConfigs()) {
                Set<String> deviceTypesDisplayNames = getDeviceTypeDisplayNames(config);

                // The three per-config property names share the config's own prefix and differ
                // only in suffix, matching the names used on save.
                String enabledByProperty = config.getConfigPropertyName(ENABLED_BY_SUFFIX) ;
                String enabledOnProperty = config.getConfigPropertyName(ENABLED_ON_SUFFIX) ;
                String enableIdAuthProperty = config.getConfigPropertyName(".enable-id-auth") ;

                String enabledBy = getConfigManager().getString(enabledByProperty);
                Long enabledOn = getConfigManager().getLong(enabledOnProperty);
                boolean enableIdAuth = getConfigManager().getBoolean(enableIdAuthProperty) ;

                // Each row combines the config with its localised messages, its audit text and
                // whether its id is in the enabled list.
                configs.add(createPagePasswordCachingConfig(config, deviceTypesDisplayNames, enabledBy, enabledOn,
                        enableIdAuth));
            }
            setPasswordCachingConfigs(configs);
        }
    }

    @VisibleForTesting
    Map<String, Object> createOptionsMap() {
        Map<String, Object> options = new HashMap<>();

        ConfigManager cm = getConfigManager();

        // The token stored here is the one validateCsrfToken checks against on submit.
        options.put("csrfToken", getCsrfToken());
        options.put("enableDebug", getConfigManager().getBoolean("system.enable-debug"));
        options.put("serverLogsToKeepMB", getConfigManager().getInteger("system.log.keep-mb"));
        options.put("enableAuditLogging", getConfigManager().getBoolean("logging.audit-logging-enabled"));

        options.put("enableDeviceIntegration", cm.getBoolean("ext-device.integration-enabled"));

        options.put("userLookupEnabled", cm.getBoolean("user-lookup.enabled"));
        options.put("userLookupDBDriver", cm.getString("user-lookup.db-driver"));
        options.put("userLookupDBURL", cm.getString("user-lookup.db-url"));
        options.put("userLookupDBUsername", cm.getString("user-lookup.db-username"));
        options.put("userLookupDBPassword", cm.getString("user-lookup.db-password"));
        options.put("userLookupSQL", cm.getString("user-lookup.id-to-username-sql"));
        // When the mapping property is unset, the USERNAME name is used as the default before it
        // is turned back into an enum.
        options.put("userLookupSQLMapsTo", ExternalUserLookupSQLMapsToEnum.getEnum(
                cm.getString("user-lookup.id-to-username-sql.user-mapping",
                        ExternalUserLookupSQLMapsToEnum.USERNAME.getName())));

        // There is no separate flag for the custom program: it counts as enabled exactly when the
        // stored path is non-empty, so an empty string shows the option unticked.
        options.put("userLookupProgramEnabled", !cm.getString("user-lookup.custom-program")
                .isEmpty());
        // Passed through the same SecurityConfig helper that updateUserLookupProgram applies
        // before saving.
        options.put("userLookupProgram",
                SecurityConfig.safeGetCustomExecutableFileName(cm.getString("user-lookup.custom-program")));

        options.put("adminAddresses", cm.getString("auth.admin.allowed-addresses"));
        // These five lists default to an empty string when unset; the admin list is read without a
        // default.
        options.put("providerAddresses", cm.getString("auth.providers.allowed-addresses", ""));
        options.put("deviceAddresses", cm.getString("auth.devices.allowed-addresses", ""));
        options.put("siteAddresses", cm.getString("auth.site.allowed-addresses", ""));
        options.put("allowedWebServicesAddresses", cm.getString("auth.webservices.allowed-addresses", ""));
        options.put("trustedProxyAddresses", cm.getString("auth.trusted-proxy-addresses", ""));

        options.put("webUseSsl", cm.getBoolean("client.config.use-ssl"));
        // HSTS state comes from the server config, not ConfigManager, and on save is written
        // through saveHstsSettings.
        options.put("webUseHsts", serverConfig.getServerSslHstsConfig().isServerSslHstsEnabled());

        options.put("enableSso", cm.getBoolean("auth.web-login.sso-enable"));
        options.put("ssoMethod", WebSsoMethod.getEnum(cm.getString("auth.web-login.sso-method")));
        options.put("userSsoLoginMode", WebSsoLoginMode.getEnum(cm.getString("auth.web-login.sso-mode.user")));
        options.put("adminSsoLoginMode", WebSsoLoginMode.getEnum(cm.getString("auth.web-login.sso-mode.admin")));
        options.put("otherSsoLoginMode", WebSsoLoginMode.getEnum(cm.getString("auth.web-login.sso-mode.other")));
        options.put("webAuthHeaderKey", cm.getString("auth.web-login.sso-header"));
        options.put("webAuthAllowedAddresses", cm.getString("auth.web-login.sso-ip-whitelist"));
        options.put("showSwitchUserLink", cm.getBoolean("auth.web-login.sso-welcome-show-switch-user"));
        options.put("logoutURL", cm.getString("auth.web-login.sso-logout-url"));

        // The key is the configuration property name itself; getServerAddressUserFacingOption and
        // performSave look it up under this same literal.
        options.put("system.network-address.user-facing",
                cm.getString("system.network-address.user-facing"));
        options.put("secondaryUserNameEnabled", cm.getBoolean("secondary-user-name.enabled"));
        options.put("analyticsEnabled", analyticsConfigurationService.isEnabled());
        options.put("cloudServicesActivated", cloudServicesActivation.isActivated());
        // The data centre is matched by its stored API URL; a URL with no matching constant puts
        // null in the map.
        options.put("allocatedCloudServicesDataCentre", CloudServicesDataCentreEnum.getEnumByUrl(
                cm.getString("system.scan.cloud.api-url")).orElse(null));
        options.put("useUserFacingServerAddressForJobTicketing",
                cm.getBooleanWithDefault("system.network-address.user-facing.use-for-job-ticketing", true));

        options.put("legacyDeviceEnabled", getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed());
        // Stored as the string "true" or "false" rather than a Boolean; asBoolean on save accepts
        // either form.
        options.put("legacyDeviceEnablementAcknowledged", Boolean.toString(cm.getBoolean("ext-device.unsupported-legacy.acknowledgement", false)));

        return options;
    }

    /**
     * Builds the four messages for one row. Device names are joined with "/", so names A and B
     * give "A/B" (in Set iteration order). The audit line is only produced when an enabling user
     * is recorded and the time is non-zero; that time is shown in ISO format. The row starts
     * enabled when its id is in "password-caching.configs.enabled".
     */
    PagePasswordCachingConfig createPagePasswordCachingConfig(
            final PasswordCachingConfig config, final Set<String> deviceTypesDisplayNames, final String enabledBy,
            final Long enabledOn, final boolean enableIdAuth
    ) {

        return new PagePasswordCachingConfig(config, format("password-caching-disclaimer",
                StringUtils.join(deviceTypesDisplayNames, "/"),
                config.getVendor(), config.getReason()), format("password-caching-secure-mode-desc",
                StringUtils.join(deviceTypesDisplayNames, "/")), format("password-caching-conv-mode-desc",
                StringUtils.join(deviceTypesDisplayNames, "/")), StringUtils.isNotEmpty(enabledBy) &&
                enabledOn != 0 ? format("password-caching-enabled-by", enabledBy,
                Formatter.formatISODateAndTime(new Date(enabledOn))) : "", getConfigManager().getStringList(
                "password-caching.configs.enabled").contains(config.getId()), enableIdAuth);
    }

    /**
     * Each device type is resolved through the device manager; types it returns null for are
     * dropped, and duplicate display names collapse because the result is a Set.
     */
    private Set<String> getDeviceTypeDisplayNames(final PasswordCachingConfig config) {
        return config.getDeviceTypes().stream().map(deviceType -> Optional.ofNullable(
                        getExtDeviceManager().getDeviceType(deviceType))
                        .map(ExtDeviceType::getDisplayName)
                        .orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * True when the last non-rewind render built at least one row.
     */
    public boolean isPasswordCachingAvailable() {
        return !getPasswordCachingConfigs().isEmpty();
    }

    /**
     * Reads the saved enabled list from configuration rather than the page rows, so it reflects
     * stored state, not unsaved checkbox changes.
     */
    public boolean isPasswordCachingEnabled() {
        return !getConfigManager().
                getStringList("password-caching.configs.enabled").isEmpty();
    }

    public boolean isShowPaperCutCloudServicesOptions() {
        return getApplicationInfo().getApplicationEdition() == ApplicationEdition.MF;
    }

    public boolean isPasswordCachingSetupInProgress() {
        return getExtDeviceManager().isPasswordCachingSetupInProgress();
    }

    /**
     * Returns script that opens the progress popup for the running setup task. It returns an empty
     * string when no setup is running or the task id is blank.
     */
    public String getTaskOnClickJS() {
        LongRunningTaskStatus page = (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
        if (isPasswordCachingSetupInProgress()) {
            String runningTaskID = getExtDeviceManager().getPasswordCachingSetupTaskID();
            if (StringUtils.isBlank(runningTaskID)) {
                return "";
            }
            return page.getPopupJavaScriptForPage(runningTaskID);
        }

        return "";
    }

    /**
     * Compares the visit's user name with the configured built-in admin name, ignoring case.
     */
    public boolean isLoggedInAsInternalAdmin() {
        return StringUtils.equalsIgnoreCase(getPaperCutVisit().getUserName(),
                serverConfig.getAdminUserName());
    }

    public String getCentralReportsURL() {
        HttpServletRequest r  = getRequestCycle().getRequestContext().getRequest();
        return r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort() + "/" +
                LoginType.CentralReports.getLoginURLSuffix();
    }

    public void editAdminUsers(IRequestCycle cycle ) {
        AdminRightsList p = (AdminRightsList) cycle.getPage("AdminRightsList");
        p.editAdminList();
    }

    public boolean isCentralReportsEnabled() {
        return serverConfig.isCentralReportsEnabled();
    }

    /**
     * Everything the save writes runs in one transaction, the same way the render does.
     */
    public void saveOptions(IRequestCycle cycle) {
        transactionHelper.runInTransaction(() -> performSave(cycle));
    }

    private void performSave(final IRequestCycle cycle) {
        String selectedButton = getSelectedButton();
        // Refresh only re-renders the page. It is checked first, so nothing is saved and no
        // demo-mode warning is shown.
        if ("REFRESH_STATUS".equals(selectedButton)) {
            return;
        }

        if (isDemoMode()) {
            addWarningMessage("These settings will not be modified in demo mode.");
            return;
        }

        // This button only reports success here; nothing else on the page is written for it.
        if ("HOSTING_REGION".equals(selectedButton)) {
            addStatusMessage(getMessage("save-data-center-success"));
            return;
        }

        final ConfigManager cm = getConfigManager();
        final Map<String, Object> options = getPageOptions();

        // The token check comes after the buttons that write nothing, and before anything is read
        // from the map and stored.
        if (!validateCsrfToken((String) options.get("csrfToken"))) {
            return;
        }

        // The custom program is validated and stored first, and its error stops the save.
        final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        // Runs before any other write because its validation error must stop the whole save.
        updateUserLookupProgram(options, delegate);
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Password caching is saved before the user lookup checks, so a user lookup error below
        // still leaves the caching choices saved.
        savePasswordCachingOptions(cm);
        boolean userLookupEnabled = (Boolean) options.get("userLookupEnabled");
        if (userLookupEnabled) {
            String dbDriver = (String) options.get("userLookupDBDriver");
            String dbURL = StringUtils.trimToEmpty((String) options.get("userLookupDBURL"));
            String dbUsername = (String) options.get("userLookupDBUsername");
            String dbPassword = (String) options.get("userLookupDBPassword");
            String lookupSQL = (String) options.get("userLookupSQL");
            String lookupSQLMapsToString = ((ExternalUserLookupSQLMapsToEnum) options.get("userLookupSQLMapsTo")).
                    getName();

            // All five fields are required when lookup is enabled. The URL has already been
            // trimmed, so the trimmed value is the one stored.
            if (StringUtils.isBlank(dbDriver) || StringUtils.isBlank(dbURL) ||
                    StringUtils.isBlank(dbUsername) || StringUtils.isBlank(dbPassword) ||
                    StringUtils.isBlank(lookupSQL)) {
                addErrorMessage(getMessage("missing-user-lookup-setting"));
                return;
            } else if (!StringUtils.containsIgnoreCase(lookupSQL, "{cardnumber}")) {
                addErrorMessage(format("lookup-sql-missing-replacement", "{cardnumber}"));
                return;
            }

            cm.setString("user-lookup.db-driver", dbDriver);
            cm.setString("user-lookup.db-url", dbURL);
            cm.setString("user-lookup.db-username", dbUsername);
            cm.setString("user-lookup.db-password", dbPassword);
            cm.setString("user-lookup.id-to-username-sql", lookupSQL);
            cm.setString("user-lookup.id-to-username-sql.user-mapping", lookupSQLMapsToString);
        }
        // The flag is written even when lookup is off; in that case the previously stored
        // connection settings are left untouched.
        cm.setBoolean("user-lookup.enabled", userLookupEnabled);

        // Returns false when debug logging asks to keep more megabytes of logs than the disk has
        // free; the error message is already added.
        if (!updateServerLogging(options)) {
            return;
        }

        getConfigManager().setBoolean("logging.audit-logging-enabled",
                (Boolean) options.get("enableAuditLogging"));

        // The previous state is read before the new value is written, so the two can be compared.
        // Devices are initialised only on an off-to-on change and stopped only on an on-to-off
        // change.
        boolean deviceIntEnabled = (Boolean) options.get("enableDeviceIntegration");
        boolean deviceIntPreviouslyEnabled = getExtDeviceManager().isExtDeviceIntegrationEnabled();
        cm.setBoolean("ext-device.integration-enabled", deviceIntEnabled);
        if (!deviceIntPreviouslyEnabled && deviceIntEnabled) {
            getExtDeviceManager().initialiseAll();
        } else if (deviceIntPreviouslyEnabled && !deviceIntEnabled) {
            getExtDeviceManager().stopAll();
        }

        analyticsConfigurationService.setEnabled((Boolean) options.get("analyticsEnabled"));

        // May also re-initialise devices, on top of the integration switch above.
        saveLegacyDeviceReenablingOptions(cm, options);

        cm.setString("auth.admin.allowed-addresses", (String) options.get("adminAddresses"));
        cm.setString("auth.providers.allowed-addresses", (String) options.get("providerAddresses"));
        cm.setString("auth.devices.allowed-addresses", (String) options.get("deviceAddresses"));
        cm.setString("auth.site.allowed-addresses", (String) options.get("siteAddresses"));
        cm.setString("auth.webservices.allowed-addresses", (String) options.get("allowedWebServicesAddresses"));
        cm.setString("auth.trusted-proxy-addresses", (String) options.get("trustedProxyAddresses"));

        // The SSL flag is stored first. When SSL is off, HSTS is forced off in the map too, so the
        // redisplayed form shows it unticked.
        boolean webUseSSL = (Boolean) options.get("webUseSsl");
        cm.setBoolean("client.config.use-ssl", webUseSSL);

        if (!webUseSSL) {
            options.put("webUseHsts", false);
        }
        boolean webUseHsts = (Boolean) options.get("webUseHsts");
        // On Windows, HSTS is refused unless HTTPS is also offered on port 443.
        if (webUseHsts && SystemUtils.IS_OS_WINDOWS && !serverConfig.getOfferHTTPSOnPort443()) {
            addErrorMessage(getMessage("hsts-ensure-443"));
            return;
        }

        ServerConfig.HstsConfig serverSslHstsConfig = serverConfig.getServerSslHstsConfig();
        boolean restartRequired = false;
        // Only an actual change is saved. A failed save adds an error message but the save carries
        // on, and a restart is still reported as required.
        if (webUseHsts != serverSslHstsConfig.isServerSslHstsEnabled()) {
            serverSslHstsConfig.setServerSslHstsEnabled(webUseHsts);
            if (!saveHstsSettings(serverSslHstsConfig)) {
                addErrorMessage(getMessages().getMessage("save-failed-hsts"));
            }
            restartRequired = true;
        }

        boolean enableSso = (Boolean) options.get("enableSso");
        cm.setBoolean("auth.web-login.sso-enable", enableSso);
        if (enableSso) {
            String logoutURL = (String) options.get("logoutURL");
            WebSsoMethod method = (WebSsoMethod) options.get("ssoMethod");
            cm.setString("auth.web-login.sso-method", method.getName());
            // For WEBAUTH, the header key and address list are stored before the blank checks, so
            // a blank value has already been written when the error returns.
            if (method.equals(WebSsoMethod.WEBAUTH)) {
                String headerKey = (String) options.get("webAuthHeaderKey");
                cm.setString("auth.web-login.sso-header", headerKey);
                String ipWhiteList = (String) options.get("webAuthAllowedAddresses");
                cm.setString("auth.web-login.sso-ip-whitelist", ipWhiteList);
                if (StringUtils.isBlank(headerKey)) {
                    addErrorMessage(getMessage("header-key-cannot-be-blank"));
                    return;
                }
                if (StringUtils.isBlank(ipWhiteList)) {
                    addErrorMessage(getMessage("ip-whitelist-cannot-be-blank"));
                    return;
                }
            }

            WebSsoLoginMode userLoginMode = (WebSsoLoginMode) options.get("userSsoLoginMode");
            WebSsoLoginMode adminLoginMode = (WebSsoLoginMode) options.get("adminSsoLoginMode");
            WebSsoLoginMode otherLoginMode = (WebSsoLoginMode) options.get("otherSsoLoginMode");

            // The built-in admin cannot choose Windows authentication SSO unless the admin login
            // mode stays OFF.
            if (isLoggedInAsInternalAdmin() && method.equals(WebSsoMethod.WINDOWSAUTH) && !adminLoginMode.equals(WebSsoLoginMode.OFF)) {
                addErrorMessage(getMessage("built-in-admin-cannot-enable-sso"));
                return;
            }


            String sourceTypeStr = getConfigManager().getString(
                    "user-source.type");
            OptionsUserSourceType sourceType = OptionsUserSourceType.getEnum(sourceTypeStr);

            // Windows authentication SSO needs the user source to be WIN_AD or WIN_STD; any other
            // or unknown source stops the save.
            if (method.equals(WebSsoMethod.WINDOWSAUTH) && !OptionsUserSourceType.WIN_AD.equals(sourceType) &&
                    !OptionsUserSourceType.WIN_STD.equals(sourceType)) {
                addErrorMessage(getMessage("sync-source-not-windows-cannot-enable-sso"));
                return;
            }

            cm.setString("auth.web-login.sso-mode.user", userLoginMode.getName());
            cm.setString("auth.web-login.sso-mode.admin", adminLoginMode.getName());
            cm.setString("auth.web-login.sso-mode.other", otherLoginMode.getName());

            // All three modes being OFF only produces a warning; the modes are still saved.
            if (userLoginMode.equals(WebSsoLoginMode.OFF) && adminLoginMode.equals(WebSsoLoginMode.OFF) &&
                    otherLoginMode.equals(WebSsoLoginMode.OFF)) {
                addWarningMessage(getMessage("check-sso-settings"));
            }

            // A logout URL is required as soon as any of the three modes is DIRECT.
            if (StringUtils.isBlank(logoutURL) &&
                    (userLoginMode.equals(WebSsoLoginMode.DIRECT) ||
                     adminLoginMode.equals(WebSsoLoginMode.DIRECT) ||
                     otherLoginMode.equals(WebSsoLoginMode.DIRECT))
            ) {
                addErrorMessage(getMessage("logout-url-cannot-be-blank"));
                return;
            }

            boolean showSwitchUserLink = (Boolean) options.get("showSwitchUserLink");
            cm.setBoolean("auth.web-login.sso-welcome-show-switch-user", showSwitchUserLink);

            cm.setString("auth.web-login.sso-logout-url", logoutURL);
        }

        boolean secondaryUserNameEnabled = (Boolean) options.get("secondaryUserNameEnabled");
        cm.setBoolean("secondary-user-name.enabled", secondaryUserNameEnabled);

        // These two keys are written only if present in the map.
        if (options.containsKey("system.network-address.user-facing")) {
            cm.setString("system.network-address.user-facing",
                    (String) options.get("system.network-address.user-facing"));
        }

        if (options.containsKey("useUserFacingServerAddressForJobTicketing")) {
            cm.setBoolean("system.network-address.user-facing.use-for-job-ticketing",
                    (Boolean) options.get("useUserFacingServerAddressForJobTicketing"));
        }

        // The dump buttons act after all settings have been saved, and they replace the usual
        // success message with their own.
        if ("DUMP_THREADS".equals(getSelectedButton())) {
            javaDiagnostics.dumpThreadState();
            addStatusMessage(getMessages().getMessage("dump-threads-done"));
            return;
        }
        if ("DUMP_MEMORY".equals(getSelectedButton())) {
            // The heap dump runs in the background; the returned file name is shown so the admin
            // can find it later.
            String dumpFile = javaDiagnostics.dumpHeapMemoryInBackground();
            addStatusMessage(getMessages().format("dump-memory-in-progress", dumpFile));
            return;
        }

        // The restart notice is only raised by an HSTS change.
        if (restartRequired) {
            addStatusMessage(getMessages().getMessage("save-success-restart-required"));
        } else {
            addStatusMessage(getMessages().getMessage("save-success"));
        }
    }

    /**
     * Returns false instead of throwing, so performSave can report the failure and continue.
     */
    private boolean saveHstsSettings(final ServerConfig.HstsConfig serverSslHstsConfig) {
        try {
            serverConfig.saveServerSslHstsSettings(serverSslHstsConfig);
            return true;
        } catch (IOException e) {
            logger.error("Failed to save HSTS settings: {}", String.valueOf(e));
            return false;
        }
    }

    /**
     * Acknowledgement only counts while legacy support is enabled. For example, if support is
     * currently off and the form sends enabled plus acknowledged, the opt-in is logged, support is
     * allowed, devices are re-initialised and the flag is stored as true. If the form sends
     * disabled, the flag is stored as false.
     */
    private void saveLegacyDeviceReenablingOptions(final ConfigManager cm, final Map<String, Object> options) {
        boolean legacyDeviceEnabled = asBoolean(options.get("legacyDeviceEnabled"));
        boolean legacyDeviceEnablementAcknowledged = legacyDeviceEnabled &&
                asBoolean(options.get("legacyDeviceEnablementAcknowledged"));

        boolean endOfLifeDevicesCurrentlyAllowed = getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed();
        boolean hasValueChange = endOfLifeDevicesCurrentlyAllowed != legacyDeviceEnabled;

        if (legacyDeviceEnabled) {
            if (legacyDeviceEnablementAcknowledged && !endOfLifeDevicesCurrentlyAllowed) {
                // Record the opt-in for audit when support is newly enabled with the warning acknowledged
                getDeviceEndOfLifeService().logOptInAction(getPaperCutVisit().getUserName(), NetworkUtils.getIpAddress());
            }

            // Allow or disable is called on every save, not only when the value changes.
            getDeviceEndOfLifeService().allowSupportForEndOfLifeDevices();
        } else {
            getDeviceEndOfLifeService().disableSupportForEndOfLifeDevices();
        }

        // Devices are re-initialised only when the allowed state actually changes.
        if (hasValueChange) {
            getExtDeviceManager().initialiseAll();
        }

        cm.setBoolean("ext-device.unsupported-legacy.acknowledgement", legacyDeviceEnablementAcknowledged);
    }

    /**
     * Accepts both the Boolean form and the string form written by createOptionsMap. null becomes
     * "null" and so false, while "TRUE" gives true because parseBoolean ignores case.
     */
    private boolean asBoolean(final Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Guards every save-time and getter read of the map against the page not having rendered yet.
     */
    private Map<String, Object> getPageOptions() {
        Map<String, Object> options = getOptions();
        Preconditions.checkState(options!=null, "Page options not initialised yet");
        return options;
    }

    public boolean isShowUserLookupProgram() {
        return getConfigManager().getBoolean("user-lookup.custom-program.show");
    }

    /**
     * When the program option is off, an empty string is passed, which clears the configured
     * program. The map is updated only on success. Either failure is recorded on the delegate
     * against the userLookupProgram field, which makes performSave stop.
     */
    private void updateUserLookupProgram(Map<String, Object> options, ValidationDelegate delegate) {
        String program = "";

        Boolean enabled = (Boolean) options.get("userLookupProgramEnabled");
        if (enabled) {
            program = SecurityConfig.safeGetCustomExecutableFileName((String) options.get("userLookupProgram"));
        }

        try {
            getExternalUserLookupManager().configureCustomProgram(program);
            options.put("userLookupProgram", program);
        } catch (IllegalStateException e) {
            delegate.setFormComponent((IFormComponent) getComponent("userLookupProgram"));
            delegate.record(getMessage("ext-user-lookup-program-not-executable"),
                    ValidationConstraint.CONSISTENCY);
        } catch (FileNotFoundException e) {
            delegate.setFormComponent((IFormComponent) getComponent("userLookupProgram"));
            delegate.record(format("ext-user-lookup-program-resolution-failure", program,
                    "security.custom-executable.allowed-directory-list"),
                    ValidationConstraint.CONSISTENCY);
        }
    }

    /**
     * For each row: when enabled, its id is collected, and user and time are stamped only if it
     * was off at render. When disabled, all three of its properties are deleted. The manager then
     * receives the full set of enabled ids.
     */
    private void savePasswordCachingOptions(final ConfigManager cm) {
        Set<String> passwordCachingIdsEnabled = new HashSet<>();
        for (PagePasswordCachingConfig config : getPasswordCachingConfigs()) {
            String enabledByProperty = config.getConfigPropertyName(ENABLED_BY_SUFFIX);
            String enabledOnProperty = config.getConfigPropertyName(ENABLED_ON_SUFFIX);
            String enableIdAuthProperty = config.getConfigPropertyName(".enable-id-auth");

            if (config.isEnabled()) {
                passwordCachingIdsEnabled.add(config.getId());
                if (!config.wasEnabled()) {
                    cm.setString(enabledByProperty, getPaperCutVisit().getUserName());
                    cm.setLong(enabledOnProperty, System.currentTimeMillis());
                }
                cm.setBoolean(enableIdAuthProperty, config.isEnableIdAuth());
            } else {
                cm.deleteProperty(enabledByProperty);
                cm.deleteProperty(enabledOnProperty);
                cm.deleteProperty(enableIdAuthProperty);
            }
        }

        getExtDeviceManager().saveAndSetupPasswordCaching(passwordCachingIdsEnabled, getPaperCutVisit().getUserName());
    }

    /**
     * With debug on, at least 50 MB is kept. If free space is below that amount, the save stops
     * and the field is reset to the stored value. Below twice that amount (or that amount plus
     * 2048 MB, once it exceeds 2048), only a warning is shown. For example, keeping 100 MB with
     * 150 MB free warns, because the limit is 200. With debug off, the default keep-mb is used.
     */
    private boolean updateServerLogging(Map<String, Object> options) {
        // the "keep logs" setting is only enforced when debugging
        boolean enableDebug = (Boolean) options.get("enableDebug");
        int serverLogsToKeepMB;

        if (enableDebug) {
            serverLogsToKeepMB = Math.max((Integer) options.get("serverLogsToKeepMB"), 50);

            long freeSpaceBytes = IOUtils.getFreeSpace(serverConfig.getServerHome());
            // An unknown free space (a negative byte count) becomes -1 MB, which is always below
            // the limit, so the save is rejected.
            double freeSpaceMB = (freeSpaceBytes < 0) ? -1 : freeSpaceBytes / 1024.0 / 1024.0;
            if (freeSpaceMB < serverLogsToKeepMB) {
                String msg = MessageFormat.format(getMessage("error-diagnostics-server-logs-to-keep-mb"),
                        freeSpaceMB);
                this.addErrorMessage(msg);
                getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);

                options.put("serverLogsToKeepMB", getConfigManager().getInteger("system.log.keep-mb"));
                return false;
            } else {
                // Pop up warning if very low but no less than 2 times of number of MB to keep, up to 2G net
                int warningLimit = (serverLogsToKeepMB <= 2048) ?
                        serverLogsToKeepMB * 2 : serverLogsToKeepMB + 2048;
                if (freeSpaceMB < warningLimit) {
                    String msg = MessageFormat.format(getMessage("check-diagnostics-server-logs-to-keep-mb"),
                            freeSpaceMB);
                    this.addWarningMessage(
                            msg);
                    getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.WARNING, msg);
                }
            }
        } else {
            serverLogsToKeepMB = getConfigManager().getInteger(
                    "system.log.default.keep-mb");
        }
        // Reached only when the free space check passed or debug is off.
        getSystemManager().configureServerLogging(enableDebug, serverLogsToKeepMB);

        return true;
    }

    /**
     * Empty when the allowed directory list is configured; otherwise it returns a warning naming
     * that property.
     */
    public String getCustomLookupProgramWarning() {
        return SecurityConfig.isCustomExecutableAllowedDirectoryListConfigured() ? "" :
                format("ext-user-lookup-program-allowed-directory-list-empty",
                        "security.custom-executable.allowed-directory-list");
    }

    public boolean isDeviceIntegrationEnabled() {
        return isDeviceIntegrationEnabled;
    }

    public boolean isShowDeviceEnableWarning() {
        // -- only shown to non-MF, PaperCut branded editions while device integration is off
        return !isDeviceIntegrationEnabled() &&
                (getApplicationInfo().getApplicationEdition() != ApplicationEdition.MF) &&
                getApplicationInfo().isPaperCutBrand();
    }

    /**
     * The first, empty entry stands for no driver selected. Each label has a not-installed note
     * appended when its driver class cannot be loaded.
     */
    public IPropertySelectionModel getDatabaseDriverModel() {
        List<String> values = new ArrayList<>();
        List<String> descs = new ArrayList<>();

        values.add("");
        descs.add("");

        values.add("net.sourceforge.jtds.jdbc.Driver");
        descs.add("Microsoft SQL Server Legacy "
                + getDriverNotInstallMessageIfRequired("net.sourceforge.jtds.jdbc.Driver"));

        values.add("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        descs.add("Microsoft SQL Server "
                + getDriverNotInstallMessageIfRequired("com.microsoft.sqlserver.jdbc.SQLServerDriver"));

        values.add("com.mysql.cj.jdbc.Driver");
        descs.add("MySQL " + getDriverNotInstallMessageIfRequired("com.mysql.cj.jdbc.Driver"));

        values.add("oracle.jdbc.driver.OracleDriver");
        descs.add("Oracle " + getDriverNotInstallMessageIfRequired("oracle.jdbc.driver.OracleDriver"));

        values.add("org.postgresql.Driver");
        descs.add("PostgreSQL " + getDriverNotInstallMessageIfRequired("org.postgresql.Driver"));

        return new ValueAndLabelSelectionModel(values, descs);
    }

    public IPropertySelectionModel getUserLookupSQLMapsToModel() {
        return new LocalizedEnumPropertySelectionModel(ExternalUserLookupSQLMapsToEnum.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getSsoMethodModel() {
        return new LocalizedEnumPropertySelectionModel(WebSsoMethod.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getSsoLoginModeModel() {
        return new LocalizedEnumPropertySelectionModel(WebSsoLoginMode.getEnumList(), getLocale());
    }

    public IPropertySelectionModel getAllocatedCloudServicesDataCentreModel() {
        String none = CloudServicesDataCentreEnum.NONE.getName();
        // Lists every data centre except NONE.
        return new LocalizedEnumPropertySelectionModel(
                CloudServicesDataCentreEnum.getEnumList().stream()
                        .filter(x -> !x.getName().equals(none)).collect(Collectors.toList()), getLocale(), true);
    }

    public void siteServerOfflinePolicies(IRequestCycle cycle) {
        ((SiteServerOfflinePolicies) cycle.getPage("SiteServerOfflinePolicies")).activate(cycle);
    }

    public void optionsMultiAccount(IRequestCycle cycle) {
        ((OptionsMultiAccount) cycle.getPage("OptionsMultiAccount")).activate(cycle);
    }

    public void createScanAction(IRequestCycle cycle) {
        logger.debug("Creating new scan action.");
        ScanActionDetails page = (ScanActionDetails) cycle.getPage("ScanActionDetails");
        page.newScanAction();
    }

    /**
     * Class.forName loads and initialises the class, so a driver missing from the classpath is
     * detected here.
     */
    private String getDriverNotInstallMessageIfRequired(String driverClass) {
        try {
            Class.forName(driverClass);
            return "";
        } catch (ClassNotFoundException e) {
            return getMessage("driver-not-installed");
        }
    }

    public String getDiagnosticFileDownloadFailMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("diagnostic-files-download-fail"));
    }

    /**
     * A non-empty stored address selects CUSTOM; an empty or null address selects IP.
     */
    public String getServerAddressUserFacingOption() {
        String option = (String) getPageOptions().get("system.network-address.user-facing");
        boolean custom = option != null && !option.isEmpty();
        return custom ? "CUSTOM" : "IP";
    }

    public void setServerAddressUserFacingOption(String value) {
    }

    public String getServerAddressUserFacingIpLabel() {
        return format("server-address-user-facing-ip", NetworkUtils.getIpAddress());
    }

    public String getPrivacyStatementURL() {
        return getApplicationInfo().getPrivacyStatementURL();
    }

    /**
     * Each health and stats URL is the API root plus a path, with the API key appended as the
     * Authorization query parameter.
     */
    public String getPrimaryHealthCheckUrl() {
        return getRootUrl() + "/health/status?" + getHealthApiAuthorization();
    }

    public String getTwoPrintersInErrorCheckUrl() {
        return getRootUrl() + "/health/printers/status?in-error-threshold=1&" + getHealthApiAuthorization();
    }

    public String getDetailedSystemStatusUrl() {
        return getRootUrl() + "/health?" + getHealthApiAuthorization();
    }

    public String getExampleQueryParameter() {
        return getRootUrl() + "/health/application-server/status?disk-threshold-mb=1&" + getHealthApiAuthorization();
    }

    public String getHealthPrinterUrlListLink() {
        return getRootUrl() + "/health/printers/urls?" + getHealthApiAuthorization();
    }

    public String getHealthDeviceUrlListLink() {
        return getRootUrl() + "/health/devices/urls?" + getHealthApiAuthorization();
    }

    public String getStatsPagesPrintedInLastHour() {
        return getRootUrl() + "/stats/recent-pages-count?minutes=60&" + getHealthApiAuthorization();
    }

    public String getStatsHeldJobCountUrl() {
        return getRootUrl() + "/stats/held-jobs-count?" + getHealthApiAuthorization();
    }

    public boolean getLegacyEnabledInitial() {
        return getDeviceEndOfLifeService().isEndOfLifeDevicesAllowed();
    }

    private String getRootUrl() {
        HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();

        try {
            return new URI(request.getScheme(),
                    null,
                    getServerNetworkAddress().orElse(request.getServerName()),
                    request.getServerPort(),
                    "/api",
                    null, null).toASCIIString();
        } catch (URISyntaxException e) {
            return request.getScheme() + "://" + request.getServerName() + ":" +
                    request.getServerPort() + "/api";
        }
    }

    /**
     * A blank configured address falls back to the detected IP; the Optional is empty only if that
     * is null too.
     */
    private Optional<String> getServerNetworkAddress() {
        String serverIp = getConfigManager().getString("system.network-address");
        if (StringUtils.isBlank(serverIp)) {
            serverIp = NetworkUtils.getIpAddress();
        }

        return Optional.ofNullable(serverIp);
    }

    private String getHealthApiAuthorization() {
        return "Authorization=" + getHealthApiAuthKey();
    }

    public String getHealthApiAuthKey() {
        return getConfigManager().getString("health.api.key");
    }

    /**
     * The message is escaped so it can sit inside the single-quoted confirm() call.
     */
    public String getConfirmAdminPasswordChange() {
        return "return confirm('" +
                StringEscapeUtils.escapeJavaScript(getMessages().getMessage("confirm-change-admin-password")) +
                "');";
    }

    /**
     * The collaborators are injected through these setters, and render and save depend on them
     * being set first.
     */
    @Autowired
    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }

    @Autowired
    public void setServerConfig(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Autowired
    public void setJavaDiagnostics(JavaDiagnostics javaDiagnostics) {
        this.javaDiagnostics = javaDiagnostics;
    }

    @Autowired
    public void setAnalyticsConfigurationService(final AnalyticsConfigurationService analyticsConfigurationService) {
        this.analyticsConfigurationService = analyticsConfigurationService;
    }

    @Autowired
    public void setCloudServicesActivation(final CloudServicesActivation cloudServicesActivation) {
        this.cloudServicesActivation = cloudServicesActivation;
    }


    /**
     * Page-side copy of a caching config that also carries its localised texts and the enabled and
     * ID-auth choices edited in the form.
     */
    public static class PagePasswordCachingConfig extends PasswordCachingConfig {

        private final String _message;
        private final String _secureModeMessage;
        private final String _convModeMessage;
        private final String _auditMessage;
        /**
         * Fixed at the enabled state shown at render; savePasswordCachingOptions compares it with
         * _enabled to stamp the enabling user and time only on an off-to-on change.
         */
        private final boolean _initiallyEnabled;
        private boolean _enabled;
        private boolean enableIdAuth;

        public PagePasswordCachingConfig(PasswordCachingConfig src, String message, String secureModeMessage,
                                         String convModeMessage, String auditMessage, boolean enabled,
                                         boolean enableIdAuth) {
            super(src);
            _message = message;
            _secureModeMessage = secureModeMessage;
            _convModeMessage = convModeMessage;
            _auditMessage = auditMessage;
            _initiallyEnabled = enabled;

            // Both enable states initially match
            _enabled = enabled;

            this.enableIdAuth = enableIdAuth;
        }

        public boolean wasEnabled() {
            return _initiallyEnabled;
        }

        /**
         * Only the enabled flag is accessed under the object's lock; the other fields are not
         * synchronised.
         */
        public synchronized boolean isEnabled() {
            return _enabled;
        }

        public synchronized void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        public String getMessage() {
            return _message;
        }

        public String getAuditMessage() {
            return _auditMessage;
        }

        public String getSecureModeMessage() {
            return _secureModeMessage;
        }

        public String getConvModeMessage() { return _convModeMessage; }

        public boolean isEnableIdAuth() {
            return enableIdAuth;
        }

        public void setEnableIdAuth(final boolean enableIdAuth) {
            this.enableIdAuth = enableIdAuth;
        }
    }
}
