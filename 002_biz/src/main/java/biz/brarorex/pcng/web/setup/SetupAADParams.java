/*
 * Setup wizard page for the Azure AD Graph user source, shown only when that source type was
 * chosen. Before each render it makes sure a task ID exists. getTestOnClickJS embeds that ID in
 * the browser popup script, and testSettings uses the same ID for the TaskStatus it registers with
 * the LongRunningTaskStatus page and passes to the background task manager, which later calls
 * testSettingsTask. Submitting the form either steps back or, when validation passes, records that
 * user-source setup is skipped and jumps straight to SetupVerify.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.impl.AADUserDirectory;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.pages.LongRunningTaskStatus;
import biz.brarorex.pcng.web.util.UserSourceUtils;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.IValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SetupAADParams extends BaseSetupPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(SetupAADParams.class);

    public static final String NAME = "SetupAADParams";

    public abstract String getSelectedButton();


    public abstract String getTaskID();
    public abstract void setTaskID(String taskID);

    @Override
    public void pageBeginRender(PageEvent event) {
        super.pageBeginRender(event);
        // An ID is generated only when none is held, so the ID that the test button's script polls
        // for matches the one testSettings will use.
        if(getTaskID() == null) {
            setTaskID(TaskStatus.getUniqueTaskID());
        }
    }


    @Override
    protected boolean displayPage(SetupData data) {
        // Returns true only when the user source chosen in the setup data is AZURE_AD_GRAPH.
        return (data.getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH);
    }

    
    public void formSubmit(IRequestCycle cycle) {
        setErrorMessage("");
        // The previous button bypasses validation, so the user can go back while fields are still
        // incomplete.
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(NAME, cycle);
            return;
        }
        
        IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            return;
        }
        // A valid submit marks user-source setup as skipped, with type NONE and no group import,
        // and goes to SetupVerify rather than the next page in sequence.
        getSetupData().setSkipUserSource(true);
        getSetupData().setUserSourceType(OptionsUserSourceType.NONE);
        getSetupData().setImportFromGroup(false);
        gotoPage("SetupVerify", cycle);
    }
    
    @SuppressWarnings("unused") 
    private boolean validate(String tenant, String appId, boolean syncDisabledUsers, String secret) {

        try {
            // Checks the credentials against the directory using region, field-mapping and proxy
            // settings from the config manager; a false result and any exception both set the same
            // error message and return false.
            boolean isConfigured = AADUserDirectory.checkConfiguration(tenant, appId, secret,
                    syncDisabledUsers, getConfigManager().getString("auth.microsoft.region"),
                    getConfigManager().getString("ldap.schema.secondary-username-field"),
                    getConfigManager().getString("ldap.schema.user-card-id-field"),
                    getConfigManager().getString("ldap.schema.user-second-card-id-field"),
                    getConfigManager().getString("ldap.schema.user-email-field"),
                    getConfigManager().getBoolean("azure-ad-user-sync-proxy-trust-all-certs"),
                    getNetworkSettings()
            );
            if(!isConfigured) {
                setErrorMessage(getMessage("azure-ad-graph-error"));
            }
            return isConfigured;

        } catch (Exception e) {
            logger.error("Error calling Azure", e);
            setErrorMessage(getMessage("azure-ad-graph-error"));
            return false;
        }
    }
    private BackgroundTaskManager backgroundTaskManager;

    public void testSettings() {
        try {
            // The status is built with the ID that is already embedded in the page's popup script,
            // so the browser polls this task.
            TaskStatus taskStatus = new TaskStatus(getMessage("test-sync-settings"), getTaskID());
            taskStatus.setReadOnly(true);
            // A fresh ID is taken at once, so a later test run gets its own task rather than
            // reusing this one.
            setTaskID(TaskStatus.getUniqueTaskID());

            LongRunningTaskStatus page = (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
            page.addTask(taskStatus);

            // Schedules testSettingsTask on this page by method name, with taskStatus as its only
            // argument; the string must match the public method below.
            backgroundTaskManager.addSingleRunTask(taskStatus, this, "testSettingsTask", new Object[]{taskStatus}, 2000);

        } catch (Exception e) {
            logger.error("Error occurred testing user sunc settings", e);
        }
    }

    private UserSourceUtils userSourceUtils;

    /**
     * Called back by the background task manager; it hands taskStatus to the shared user-source
     * helper, which runs the test.
     */
    public void testSettingsTask(TaskStatus taskStatus) {
        userSourceUtils.performTestSettingsTask(taskStatus);
    }

    public String getTestOnClickJS() {
        final IRequestCycle cycle = getPage().getRequestCycle();
        final LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");

        StringBuilder js = new StringBuilder(500);

        //using existing code to do most of the work. In specific - the async task query
        js.append("javascript:if (document.getElementById('tenantID').value.length > 0");
        js.append(" && document.getElementById('appID').value.length > 0");
        js.append(" && document.getElementById('clientSecret').value.length > 0) {");
        // Every javascript: prefix is removed from the popup script so it can sit inside the if
        // block; for example javascript:f() becomes f() within the braces.
        js.append(page.getPopupJavaScriptForPage(getTaskID()).replaceAll("javascript:", ""));
        js.append(" }");
        return js.toString();
    }

    @Autowired
    public void setBackgroundTaskManager(BackgroundTaskManager backgroundTaskManager) {
        this.backgroundTaskManager = backgroundTaskManager;
    }

    @Autowired
    public void setUserSourceUtils(UserSourceUtils userSourceUtils) {
        this.userSourceUtils = userSourceUtils;
    }
}
