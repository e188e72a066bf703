/*
 * Collects the LDAP connection details during setup, and the page is shown only when the chosen
 * user source is LDAP. Each render makes sure a task id exists and, outside a form rewind,
 * pre-fills an empty server from LDAPDefaults. A submit checks the base DN, saves the connection
 * through LdapSettings, then either starts a background connection test or moves on. The popup
 * script from getTestOnClickJS carries the current task id, which is why testSettings builds its
 * task with that id before replacing it.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.userSync.LdapConnectionConfig;
import biz.brarorex.pcng.service.userSync.LdapSettings;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.pages.LongRunningTaskStatus;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.UserSourceUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class SetupLDAPParams extends BaseSetupPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(SetupLDAPParams.class);

    public static final String NAME = "SetupLDAPParams";

    private UserSourceUtils userSourceUtils;
    private BackgroundTaskManager backgroundTaskManager;
    private LdapSettings ldapSettings;

    public abstract String getSelectedButton();

    public abstract String getTaskID();

    public abstract void setTaskID(String value);

    public abstract void setHasLdapDefaults(boolean hasLdapDefaults);

    @Override
    public void pageBeginRender(final PageEvent event) {
        super.pageBeginRender(event);

        // The task id survives across renders and is only created when missing, so the id in the
        // rendered popup script matches the task the next test registers.
        if (getTaskID() == null) {
            setTaskID(TaskStatus.getUniqueTaskID());
        }

        // During a rewind the submitted form values are being read back into the setup data, so
        // defaults are only applied on a normal render.
        if (!event.getRequestCycle().isRewinding()) {
            setupLDAPDefaults();
        }
    }

    @Override
    protected boolean displayPage(final SetupData data) {
        return data.getUserSourceType() == OptionsUserSourceType.LDAP;
    }


    // A new model is built on each call from the schema type list, with labels localized to the
    // page locale.
    public IPropertySelectionModel getLdapSchemaTypeModel() {
        return new LocalizedEnumPropertySelectionModel(LdapSchemaType.getEnumList(), getLocale());
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void formSubmit(final IRequestCycle cycle) {
        setErrorMessage("");

        // Going back skips validation and saving entirely.
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(getPageName(), cycle);
            return;
        }

        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

        final LdapSchemaType schemaType = getSetupData().getLdapSchemaType();
        // Every schema except Novell eDirectory needs a base DN; a blank or whitespace-only value
        // records Tapestry's standard required-field message against the baseDN component.
        if (schemaType != LdapSchemaType.NOVELL_EDIRECTORY && StringUtils.isBlank(getSetupData().getUserSourceBaseDN())) {
            try {
                final ResourceBundle strings = ResourceBundle.getBundle("org.apache.tapestry.valid.ValidationStrings", getLocale());
                final String pattern = strings.getString("field-is-required");
                final IFormComponent component = (IFormComponent) getComponent("baseDN");
                final String msg = MessageFormat.format(pattern, component.getDisplayName());
                delegate.setFormComponent(component);
                delegate.record(msg, ValidationConstraint.REQUIRED);
            } catch (final Exception e) {
                logger.error("Error occurred setting LDAP error. {}", e.getMessage(), e);
            }
        }

        // Field validator errors and the base DN check both stop here, before anything is saved.
        if (delegate.getHasErrors()) {
            return;
        }

        // Certificate checking is always turned off for the saved connection.
        getSetupData().setSkipCertCheck(true);
        saveSetupDataToConfigManager(getSetupData(), getConfigManager());

        // Both the test and the next-page paths run after saving, so the test runs against the
        // settings just entered.
        if ("testSettings".equals(getSelectedButton())) {
            testSettings();
        } else {
            gotoNextPage(getPageName(), cycle);
        }
    }

    // Stores the user source type by its name, then copies the server, DNs, password, SSL and
    // certificate flags into a config built for the chosen schema type.
    protected void saveSetupDataToConfigManager(final SetupData setupData, final ConfigManager configManager) {
        configManager.setString("user-source.type", setupData.getUserSourceType().getName());

        final LdapConnectionConfig ldapConnectionConfig = new LdapConnectionConfig(setupData.getLdapSchemaType());
        ldapConnectionConfig.setLdapHost(setupData.getUserSourceServer());
        ldapConnectionConfig.setBaseDN(setupData.getUserSourceBaseDN());
        ldapConnectionConfig.setAdminDN(setupData.getUserSourceAdminDN());
        ldapConnectionConfig.setAdminPassword(setupData.getUserSourceAdminPassword());
        ldapConnectionConfig.setUseSSL(setupData.isUserSourceUseSSL());
        ldapConnectionConfig.setSkipCertCheck(setupData.isSkipCertCheck());
        ldapSettings.saveConnectionConfig(ldapConnectionConfig);

  }

    public void testSettings() {
        try {

            // Uses the id that is already in the rendered popup script, so the popup tracks this
            // run.
            final TaskStatus taskStatus = new TaskStatus(getMessage("test-sync-settings"), getTaskID());
            taskStatus.setReadOnly(true);

            // The next test run gets a fresh task id
            setTaskID(TaskStatus.getUniqueTaskID());

            final LongRunningTaskStatus page = (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
            page.addTask(taskStatus);
            // The task is registered with the status page before it is queued, so the popup can
            // find it; the lambda runs testSettingsTask once in the background.
            backgroundTaskManager.addSingleRunTask(taskStatus, () -> testSettingsTask(taskStatus));

        } catch (Exception e) {
            logger.error("Error occurred testing user sunc settings", e);
        }
    }

    public void testSettingsTask(final TaskStatus taskStatus) {
        userSourceUtils.performTestSettingsTask(taskStatus);
    }

    // Opens the popup only when the ldapHost field is non-empty; the popup script's "javascript:"
    // prefix is stripped so it can sit inside the if block.
    public String getTestOnClickJS() {
        final IRequestCycle cycle = getPage().getRequestCycle();
        final LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        return "javascript:if (document.getElementById('ldapHost').value.length > 0) {" + page.getPopupJavaScriptForPage(getTaskID()).replaceAll("javascript:", "") + " }";
    }

    private void setupLDAPDefaults() {
        final LDAPDefaults ldapDefaults = LDAPDefaults.getInstance();

        // Nothing happens when no LDAP defaults exist.
        if (!ldapDefaults.hasDefaults()) {
            return;
        }

        final SetupData sd = getSetupData();

        // Defaults apply only while no server has been entered, so they never overwrite the user's
        // input; each text default is copied only when non-blank, but the SSL flag is always
        // copied.
        if (StringUtils.isBlank(sd.getUserSourceServer())) {
            setHasLdapDefaults(true);
            if (ldapDefaults.getSchemaType() != null) {
                sd.setLdapSchemaType(ldapDefaults.getSchemaType());
            }
            if (StringUtils.isNotBlank(ldapDefaults.getAdminDN())) {
                sd.setUserSourceAdminDN(ldapDefaults.getAdminDN());
            }
            if (StringUtils.isNotBlank(ldapDefaults.getBaseDN())) {
                sd.setUserSourceBaseDN(ldapDefaults.getBaseDN());
            }
            if (StringUtils.isNotBlank(ldapDefaults.getHost())) {
                sd.setUserSourceServer(ldapDefaults.getHost());
            }
            sd.setUserSourceUseSSL(ldapDefaults.isUseSSL());
        }
    }

    // Spring injects the three collaborators through these setters.
    @Autowired
    public void setBackgroundTaskManager(final BackgroundTaskManager backgroundTaskManager) {
        this.backgroundTaskManager = backgroundTaskManager;
    }

    @Autowired
    public void setLdapSettings(final LdapSettings ldapSettings) {
        this.ldapSettings = ldapSettings;
    }

    @Autowired
    public void setUserSourceUtils(final UserSourceUtils userSourceUtils) {
        this.userSourceUtils = userSourceUtils;
    }
}
