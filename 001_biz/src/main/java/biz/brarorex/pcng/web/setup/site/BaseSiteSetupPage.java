/*
 * Abstract base for the site-server setup wizard pages. It sets the four-page order, seeds default
 * setup data, and in pageValidate keeps users on the right page: away from the wizard on a primary
 * server, to the status page once setup is done, and off the status page while setup is
 * incomplete. Messages are cleared on form rewind and on every submit. performSetup saves the
 * primary server hostname and ports, and finishSetup sets the "system.setup-completed" flag.
 * isSetupCompleted needs both the saved primary settings and that flag.
 */
package biz.brarorex.pcng.web.setup.site;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.pages.SiteServerStatus;
import biz.brarorex.pcng.web.setup.BaseSetupPage;
import biz.brarorex.pcng.web.setup.SetupData;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.callback.ICallback;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSiteSetupPage extends BaseSetupPage {
    private static final Logger logger = LoggerFactory
            .getLogger(BaseSiteSetupPage.class);

    /**
     * Holds the simple class name of SetupSiteConnection, so it always equals
     * SetupSiteConnection.NAME.
     */
    public static final String SITE_PAGE = SetupSiteConnection.class.getSimpleName();

    public abstract boolean isJavaScriptEnabled();

    public abstract void setJavaScriptEnabled(boolean authEnabled);

    public BaseSiteSetupPage() {
    }

    public abstract void setCallback(ICallback callback);

    @Override
    protected String[] getPageOrder() {
        // Page names in wizard order, given to the base class; SetupSiteConnection passes its own
        // NAME when calling gotoPreviousPage and gotoNextPage.
        return new String[] {
                SetupSiteStart.NAME,
                SetupSiteConnection.NAME,
                SetupSiteCredentials.NAME,
                SetupSiteDevices.NAME, };
    }

    public ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    @Override
    protected SiteSetupData createSetupData() {
        // Starting values for a new wizard: ports 9191 and 9192, the local computer name as
        // display name, and user "admin"; the hostname is left unset.
        SiteSetupData setupData = new SiteSetupData();
        setupData.setPort(9191);
        setupData.setPortSsl(9192);
        setupData.setDisplayName(NetworkUtils.getComputerName());
        setupData.setUsername("admin");
        return setupData;
    }

    public boolean isAutocomplete() {
        return true;
    }

    @Override
    public void pageValidate(PageEvent event) {
        IRequestCycle cycle = event.getRequestCycle();
        WebUtils.ensureCompatibleBrowserForAdmin(cycle.getRequestContext()
                .getRequest());

        // Ensure we're not on a primary server, this should always be secured
        // through hiding of the button, but just in-case
        if (ServerConfig.getInstance().getServerType().isPrimary()) {
            logger.info("Site server setup/status pages cannot be viewed on the primary server");
            WebUtils.redirectToPage(cycle.getPage("Home"));
        }

        // Ensure we are not already setup before loading any pages
        if (isSetupCompleted()) {
            // SiteServerStatus also extends this class, so this one method both sends finished
            // setups to the status page and keeps unfinished ones off it.
            if (!(this instanceof SiteServerStatus)) {
                logger.info("Setup is already completed, redirect to status page");
                WebUtils.redirectToPage(cycle.getPage("SiteServerStatus"));
            }
        }
        else {
            if (this instanceof SiteServerStatus) {
                logger.info("Setup is not complete, redirecting to home page");
                WebUtils.redirectToPage(cycle.getPage("Home"));
            }
        }
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        logger.debug("pageBeginRender: {}", event);
        // Errors are cleared during the form rewind, before the submit listener runs, so that
        // messages added by the submit survive the render that follows.
        if (event.getRequestCycle().isRewinding()) {
            clearErrorMessages();
        }
        // The base class render runs only after the rewind clear, so it sees the emptied message
        // lists.
        super.pageBeginRender(event);
    }

    /**
     * Return setup data, replacing it with newly created site setup data if
     * the current data is not site setup data.
     */
    @Override
    public synchronized SiteSetupData getSetupData() {
        SetupData data = super.getSetupData();
        if (data instanceof SiteSetupData) {
            return (SiteSetupData) data;
        }

        logger.debug("SetupData is not SiteSetupData - creating SiteSetupData");
        SiteSetupData siteData = createSetupData();
        setSetupData(siteData);
        return siteData;
    }

    public void formSubmit(IRequestCycle requestCycle) {
        logger.debug("formSubmit: {}", requestCycle.getPage().getPageName());
        // Runs before any subclass logic, so each submit starts with no error, status or warning
        // messages.
        clearMessages();
    }

    void clearMessages() {
        setErrorMessage("");
        getErrorMessages().clear();
        getStatusMessages().clear();
        getWarningMessages().clear();
    }

    protected boolean isValidSubmit() {
        ValidationDelegate validationDelegate = getValidationDelegate();
        // A page without a "delegate" bean counts as a valid submit.
        return validationDelegate == null || !validationDelegate.getHasErrors();
    }

    @Nullable
    String getError() {
        ValidationDelegate validationDelegate = getValidationDelegate();
        // Gives null when there is no delegate or no recorded error; otherwise the text of the
        // first error only.
        return validationDelegate == null
                ? null
                : validationDelegate.getFirstError() == null
                        ? null
                        : validationDelegate.getFirstError().toString();
    }

    @Nullable
    ValidationDelegate getValidationDelegate() {
        // Looks up the page bean named "delegate"; the cast fails if that bean is some other type.
        return (ValidationDelegate) getBeans().getBean("delegate");
    }

    public String jsMessage(String propertyName) {
        // Escapes the localized text so it can sit inside a JavaScript string literal in the page.
        return StringEscapeUtils.escapeJavaScript(getMessage(propertyName));
    }

    protected boolean isSetupCompleted() {
        // Both parts are required: a configured primary server without the flag, or the flag
        // without a configured server, still counts as unfinished.
        return ServerConfig.getInstance().isPrimaryServerConfigured()
                && getConfigManager().getBoolean("system.setup-completed");
    }

    boolean performSetup() {
        logger.info("Setup wizard complete, performing setup/configuration");
        SiteSetupData setupData = getSetupData();

        logger.debug("Configuring site server with parameters: hostname={}, port={}, portSsl={}",
                    new Object[]{setupData._hostname, setupData._port, setupData._portSsl});

        try {
            ServerConfig sc = ServerConfig.getInstance();
            // Gives true on success; on IOException the user gets the localized "setup-error"
            // message and false is returned.
            sc.savePrimaryServerSettings(setupData._hostname, setupData._port, setupData._portSsl);
            return true;
        }
        catch (IOException e) {
            logger.error("Failed to set primary server configuration", e);

            // show error msg to user
            getErrorMessages().add(getMessages().getMessage("setup-error"));

            return false;
        }
    }

    void finishSetup() {
        logger.info("Finishing setup...");

        // From now on, once the primary server is configured, pageValidate sends every wizard page
        // to SiteServerStatus.
        getConfigManager().setBoolean("system.setup-completed", true);
    }
}
