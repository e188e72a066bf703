/*
 * Shared base for the site-server setup wizard pages. It fixes the step order, decides which pages
 * may be shown, and holds the SiteSetupData that the pages fill in. pageValidate sends the request
 * Home on a primary server, to the status page once setup is complete, and away from the status
 * page before that. Setup completes in two calls: performSetup saves the hostname and ports as
 * primary-server settings, and finishSetup later sets the system.setup-completed flag. Each submit
 * first clears the page's error, status and warning messages.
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

    private static final Logger logger = LoggerFactory.getLogger(BaseSiteSetupPage.class);

    /**
     * Simple class name of the connection page, the same value as SetupSiteConnection.NAME.
     */
    public static final String SITE_PAGE = SetupSiteConnection.class.getSimpleName();

    public abstract boolean isJavaScriptEnabled();

    public abstract void setJavaScriptEnabled(boolean javaScriptEnabled);

    public abstract void setCallback(ICallback callback);

    @Override
    protected String[] getPageOrder() {
        // Wizard steps in order; each subclass passes its own NAME to gotoNextPage or
        // gotoPreviousPage to move through them.
        return new String[] {
                SetupSiteStart.NAME,
                SetupSiteConnection.NAME,
                SetupSiteCredentials.NAME,
                SetupSiteDevices.NAME
        };
    }

    public ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    @Override
    protected SiteSetupData createSetupData() {
        // Fresh data with default ports, this computer's name as display name and the admin user
        // name, which the pages can change before performSetup reads them.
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
        // Ensure browser support
        WebUtils.ensureCompatibleBrowserForAdmin(event.getRequestCycle().getRequestContext().getRequest());

        // On a primary server the request is sent to Home.
        if (ServerConfig.getInstance().getServerType().isPrimary()) {
            logger.info("Site server setup/status pages cannot be viewed on the primary server");
            WebUtils.redirectToPage(event.getRequestCycle().getPage("Home"));

        }

        // Once setup is complete, every wizard page redirects to the status page; before that, the
        // status page itself redirects Home.
        if (isSetupCompleted()) {
            if (!(this instanceof SiteServerStatus)) {
                logger.info("Setup is already completed, redirect to status page");
                WebUtils.redirectToPage(event.getRequestCycle().getPage(SiteServerStatus.class.getSimpleName()));
            }
        } else {
            if (this instanceof SiteServerStatus) {
                logger.info("Setup is not complete, redirecting to home page");
                WebUtils.redirectToPage(event.getRequestCycle().getPage("Home"));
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
        super.pageBeginRender(event);
    }

    @Override
    public synchronized SiteSetupData getSetupData() {
        // Synchronized so two requests on one page instance cannot both see non-site data and each
        // store their own new object.
        SetupData data = super.getSetupData();

        // Replace any other kind of setup data with a new, stored SiteSetupData
        if (!(data instanceof SiteSetupData)) {
            logger.debug("SetupData is not SiteSetupData - creating SiteSetupData");
            SiteSetupData siteData = createSetupData();
            setSetupData(siteData);
            return siteData;
        }

        return (SiteSetupData) data;
    }

    /**
     * Subclasses call this first, so messages from the previous submit are gone before they
     * validate and navigate.
     */
    public void formSubmit(IRequestCycle cycle) {
        logger.debug("formSubmit: {}", cycle.getPage().getPageName());
        clearMessages();
    }

    void clearMessages() {
        setErrorMessage("");
        getErrorMessages().clear();
        getStatusMessages().clear();
        getWarningMessages().clear();
    }

    /**
     * A missing delegate bean counts as a valid submit; otherwise any recorded field error blocks
     * it.
     */
    protected boolean isValidSubmit() {
        ValidationDelegate delegate = getValidationDelegate();
        return (delegate == null || !delegate.getHasErrors());
    }

    /**
     * Message of the delegate's first error, or null when there is no delegate or no error.
     */
    @Nullable
    String getError() {
        ValidationDelegate delegate = getValidationDelegate();

        return (delegate == null)
                ? null
                : (delegate.getFirstError() == null)
                        ? null
                        : delegate.getFirstError().toString();
    }

    @Nullable
    ValidationDelegate getValidationDelegate() {
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        return delegate;
    }

    public String jsMessage(String key) {
        return StringEscapeUtils.escapeJavaScript(getMessage(key));
    }

    /**
     * Needs both the primary settings saved by performSetup and the flag set by finishSetup.
     */
    protected boolean isSetupCompleted() {
        return ServerConfig.getInstance().isPrimaryServerConfigured() && (getConfigManager().getBoolean("system.setup-completed"));
    }

    /**
     * On an IOException it logs, adds the setup-error message and returns false, so the caller
     * stays on the page.
     */
    boolean performSetup() {
        logger.info("Setup wizard complete, performing setup/configuration");

        SiteSetupData setupData = getSetupData();

        // 1. Setup the site server.
        logger.debug("Configuring site server with parameters: hostname={}, port={}, portSsl={}",
                new Object[] {
                        setupData._hostname,
                        setupData._port,
                        setupData._portSsl
                });
        try {
            // Update/add site server config.
            ServerConfig config = ServerConfig.getInstance();
            config.savePrimaryServerSettings(setupData._hostname, setupData._port, setupData._portSsl);
            return true;
        } catch (IOException e) {
            logger.error("Failed to set primary server configuration", e);
            getErrorMessages().add(getMessages().getMessage("setup-error"));
            return false;
        }
    }

    /**
     * Sets the flag that isSetupCompleted reads, after which pageValidate sends wizard pages to
     * the status page.
     */
    void finishSetup() {
        logger.info("Finishing setup...");
        getConfigManager().setBoolean("system.setup-completed", true);
    }
}
