/*
 * Backs a form for advanced server settings: logging, external device integration, an external
 * database user lookup, the admin password, allowed address lists and a client secure-connection
 * flag. On first render, pageBeginRender copies config values into a session options map under
 * form keys. The form edits that map, and saveOptions checks it and writes it back to the config
 * manager, reconfiguring logging and starting or stopping device integration as the values change.
 * Selection models supply the choices for the lookup driver and the lookup result mapping, and two
 * listener methods hand control to other admin pages.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ExternalUserLookupSQLMapsToEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * Options page for advanced settings.
 */
public abstract class OptionsAdvanced extends OptionsPage implements PageRenderListener {

    public abstract Map<String, Object> getOptions();

    public abstract void setOptions(Map<String, Object> options);

    public abstract String getSelectedButton();

    public abstract SystemManager getSystemManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract ExtDeviceManager getExtDeviceManager();

    public abstract UserManager getUserManager();

    /**
     * Builds the options map only when none exists, so values entered but not yet saved survive a
     * re-render; while the map stays set, config changes made elsewhere are not reloaded into it.
     */
    public void pageBeginRender(PageEvent event) {
        if (getOptions() == null) {
            Map<String, Object> options = new HashMap<String, Object>();
            ConfigManager cm = getConfigManager();

            // Advanced / General
            options.put("enableDebug", getConfigManager().getBoolean("system.enable-debug") );
            options.put("serverLogsToKeepMB", getConfigManager().getInteger("system.log.keep-mb") );

            // Advanced / External Device Integration
            options.put("enableDeviceIntegration", cm.getBoolean("ext-device.integration-enabled"));

            // User Lookup
            options.put("userLookupEnabled", cm.getBoolean("user-lookup.enabled"));
            options.put("userLookupDBDriver", cm.getString("user-lookup.db-driver"));
            options.put("userLookupDBURL", cm.getString("user-lookup.db-url"));
            options.put("userLookupDBUsername", cm.getString("user-lookup.db-username"));
            options.put("userLookupDBPassword", cm.getString("user-lookup.db-password"));
            options.put("userLookupSQL", cm.getString("user-lookup.id-to-username-sql"));
            // When the key is absent, the stored mapping name defaults to the USERNAME entry's
            // name, and the name is turned back into the enum constant that the selection model
            // works with.
            options.put("userLookupSQLMapsTo", ExternalUserLookupSQLMapsToEnum.getEnum(cm.getString("user-lookup.id-to-username-sql.user-mapping", ExternalUserLookupSQLMapsToEnum.USERNAME.getName())));

            // Security
            options.put("adminAddresses", cm.getString("auth.admin.allowed-addresses"));
            // The provider and web services address lists default to an empty string when unset,
            // whereas the admin address list is read with no default.
            options.put("providerAddresses", cm.getString("auth.providers.allowed-addresses", ""));
            options.put("allowedWebServicesAddresses", cm.getString("auth.webservices.allowed-addresses", ""));

            // Client Config
            options.put("webUseSsl", cm.getBoolean("client.config.use-ssl"));

            setOptions(options);
        }
    }

    /**
     * Compares the visiting user's name with the configured admin user name, ignoring case;
     * saveOptions lets only this user change the admin password.
     */
    public boolean isLoggedInAsInternalAdmin() {
        return StringUtils.equalsIgnoreCase(getPaperCutVisit().getUserName(),
                ServerConfig.getInstance().getAdminUserName());
    }

    /**
     * Listener that hands over to the AdminRightsList page's editAdminList, which decides what is
     * shown next.
     */
    public void editAdminUsers(IRequestCycle cycle) {
        AdminRightsList p = (AdminRightsList) cycle.getPage("AdminRightsList");
        p.editAdminList();
    }

    /**
     * Save options in session back to config manager.
     */
    public void saveOptions(IRequestCycle cycle) {

        // Demo mode refuses the whole save before validation, so no setting is written.
        if (isDemoMode()) {
            addWarningMessage("These settings will not be modified in demo mode.");
            return;
        }

        ValidationDelegate delegate = (ValidationDelegate) getBeans()
                .getBean("delegate");

        // Field validation errors stop the save before any write, and only the first error is
        // shown to the user.
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        Map<String, Object> options = getOptions();
        ConfigManager cm = getConfigManager();

        // The admin password entry is checked before any setting is written.
        if( isLoggedInAsInternalAdmin() && (Boolean) options.get("changePassword")) {
            String password = StringUtils.trimToNull((String) options.get("adminPassword"));
            if( password == null ) {
                addErrorMessage(getMessages().getMessage("must-enter-password"));
                return;
            }
            else if( !StringUtils.equals(password, StringUtils.trimToNull((String) options.get("adminPasswordVerify")))) {
                addErrorMessage(getMessages().getMessage("password-not-verified"));
                return;
            }
        }

        // User Lookup Setting
        boolean userLookupEnabled = (Boolean) options.get("userLookupEnabled");
        // Lookup fields are checked and stored only when the lookup is enabled; when it is
        // disabled, only the enabled flag is written and the earlier connection settings stay in
        // config.
        if (userLookupEnabled) {
            String dbDriver = (String) options.get("userLookupDBDriver");
            // Only the URL is trimmed; the driver, username, password and SQL are checked for
            // blankness but stored exactly as entered.
            String dbURL = StringUtils.trimToEmpty((String) options.get("userLookupDBURL"));
            String dbUsername = (String) options.get("userLookupDBUsername");
            String dbPassword = (String) options.get("userLookupDBPassword");
            String lookupSQL = (String) options.get("userLookupSQL");
            String lookupSQLMapsToString = ((ExternalUserLookupSQLMapsToEnum) options.get("userLookupSQLMapsTo")).getName();

            // Returning here leaves config unchanged, because no setting has been written yet at
            // this point.
            if (StringUtils.isBlank(dbDriver) || StringUtils.isBlank(dbURL)
                    || StringUtils.isBlank(dbUsername) || StringUtils.isBlank(dbPassword)
                    || StringUtils.isBlank(lookupSQL)) {
                addErrorMessage(getMessage("missing-user-lookup-setting"));
                return;
            }

            // The SQL must contain the {cardnumber} placeholder, matched ignoring case, so a query
            // ending in "where id = {CardNumber}" passes while one with no placeholder is refused.
            if (!StringUtils.containsIgnoreCase(lookupSQL, "{cardnumber}")) {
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

        cm.setBoolean("user-lookup.enabled", userLookupEnabled);

        boolean enableDebug = (Boolean) options.get("enableDebug");
        // Clamps log retention to at least 50 MB: an entered 20 becomes 50, while 200 stays 200.
        int serverLogsToKeepMB = Math.max((Integer) options.get("serverLogsToKeepMB"), 50); // min 50mb
        
        getSystemManager().configureServerLogging(enableDebug, serverLogsToKeepMB);


        // Change Admin Password Setting
        if( isLoggedInAsInternalAdmin() && (Boolean) options.get("changePassword")) {
            // Blank or unverified input was refused above, before any setting was written.
            String password = StringUtils.trimToNull((String) options.get("adminPassword"));

            ServerConfig config = ServerConfig.getInstance();
            // Saves the new password against the current admin user name, so the name itself is
            // kept.
            ServerConfig.getInstance().saveAdminUserAndPassword(config.getAdminUserName(), password);

            addStatusMessage(getMessages().getMessage("password-changed"));
            getApplicationLogManager().logInfo( getClass(), "OptionsAdvanced.admin-password-changed", new String[] {getPaperCutVisit().getUserName()} );

            // clear password options after change
            options.put("changePassword", Boolean.FALSE);
            options.put("adminPassword", "");
            options.put("adminPasswordVerify", "");
        }

        // Device Integration Setting
        boolean deviceIntEnabled = (Boolean) options.get("enableDeviceIntegration");

        // The previous state is read before the new flag is written, so the comparison below
        // reflects the state before this save.
        boolean deviceIntPreviouslyEnabled = getExtDeviceManager()
                .isExtDeviceIntegrationEnabled();

        cm.setBoolean("ext-device.integration-enabled", deviceIntEnabled);

        // Stop or start external device thread
        if (!deviceIntPreviouslyEnabled && deviceIntEnabled) {
            // A change from off to on initialises all devices, a change from on to off stops them,
            // and an unchanged value does neither.
            getExtDeviceManager().initialiseAll();
        } else if (deviceIntPreviouslyEnabled && !deviceIntEnabled) {
            getExtDeviceManager().stopAll();
        }

        // Security Setting Addresses
        cm.setString("auth.admin.allowed-addresses", (String) options.get("adminAddresses"));
        cm.setString("auth.providers.allowed-addresses",  (String) options.get("providerAddresses"));
        cm.setString("auth.webservices.allowed-addresses",  (String) options.get("allowedWebServicesAddresses"));

        // WebUseSSL Setting
        boolean webUseSSL = (Boolean) options.get("webUseSsl");
        cm.setBoolean("client.config.use-ssl", webUseSSL);

        // Utility button actions
        if ("DUMP_THREADS".equals(getSelectedButton())) {
            // The same submit serves the thread dump button: all settings above are saved first,
            // then the dump runs and its message is shown instead of the save-success message.
            getSystemManager().dumpThreadState();
            addStatusMessage(getMessages().getMessage("dump-threads-done"));
        } else {
            addStatusMessage(getMessages().getMessage("save-success"));
        }
    }

    /**
     * The warning shows only when integration is off, the edition is not MF and the brand check
     * passes.
     */
    public boolean isShowDeviceEnableWarning() {
        return !getExtDeviceManager().isExtDeviceIntegrationEnabled()
                && getApplicationInfo().getApplicationEdition() != ApplicationEdition.MF
                && getApplicationInfo().isPaperCutBrand();
    }

    /**
     * User lookup driver options.
     */
    public IPropertySelectionModel getDatabaseDriverModel() {
        // Values and labels are parallel lists, so index i of values is a driver class and index i
        // of descs its label; the first entry is an empty choice.
        List<String> values = new ArrayList<String>();
        List<String> descs = new ArrayList<String>();
        values.add("");
        descs.add("");

        values.add("net.sourceforge.jtds.jdbc.Driver");
        descs.add("Microsoft SQL Server");

        values.add("com.mysql.jdbc.Driver");
        // Two entries get a not-installed note appended when their driver class cannot be loaded;
        // when it loads, the label just ends with a trailing space.
        descs.add("MySQL " + getDriverNotInstallMessageIfRequired("com.mysql.jdbc.Driver"));

        values.add("oracle.jdbc.driver.OracleDriver");
        descs.add("Oracle " + getDriverNotInstallMessageIfRequired("oracle.jdbc.driver.OracleDriver"));

        values.add("org.postgresql.Driver");
        descs.add("PostgreSQL");

        return new ValueAndLabelSelectionModel(values, descs);
    }

    /**
     * User lookup SQL maps to options.
     */
    public IPropertySelectionModel getUserLookupSQLMapsToModel() {
        return new LocalizedEnumPropertySelectionModel(
                ExternalUserLookupSQLMapsToEnum.getEnumList(), getLocale());
    }

    /**
     * Listener that hands control to the OptionsMultiAccount page through its activate method.
     */
    public void optionsMultiAccount(IRequestCycle cycle) {
        OptionsMultiAccount p = (OptionsMultiAccount) cycle.getPage("OptionsMultiAccount");
        p.activate(cycle);
    }

    /**
     * Loads the class by name as a presence test, which also runs its static initialiser; returns
     * an empty string on success and the localized message only on ClassNotFoundException.
     */
    private String getDriverNotInstallMessageIfRequired(String driverClass) {
        try {
            Class.forName(driverClass);
            return "";
        } catch (ClassNotFoundException e) {
            return getMessage("driver-not-installed");
        }
    }
    
    /**
     * Escapes the localized message so that it can be placed inside a single-quoted JavaScript
     * string literal on the page.
     */
    public String getDiagnosticFileDownloadFailMsg() {
        return WebUtils.escapeForSingleQuotedJSString(getMessage("diagnostic-files-download-fail"));
    }
}
