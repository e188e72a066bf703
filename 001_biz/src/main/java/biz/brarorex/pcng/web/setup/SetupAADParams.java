/*
 * Setup wizard page for the Azure AD Graph user source, shown only when that source type is
 * selected. Each render makes sure a task ID exists. testSettings registers a read-only TaskStatus
 * under the current ID with the LongRunningTaskStatus page, moves to a new ID and schedules
 * testSettingsTask in the background, which passes the status to UserSourceUtils. getTestOnClickJS
 * builds the browser snippet that opens the status popup for the same ID. formSubmit goes back on
 * "previous"; otherwise, after field validation, it records the user source as skipped and moves
 * to SetupVerify.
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

    private BackgroundTaskManager backgroundTaskManager;
    private UserSourceUtils userSourceUtils;

    public abstract String getSelectedButton();

    public abstract String getTaskID();

    public abstract void setTaskID(String taskID);

    @Override
    public void pageBeginRender(PageEvent event) {
        super.pageBeginRender(event);
        // An existing ID is kept across renders, so the popup script and the next test refer to
        // the same task.
        if(getTaskID() == null) {
            setTaskID(TaskStatus.getUniqueTaskID());
        }
    }

    @Override
    protected boolean displayPage(final SetupData data) {
        return data.getUserSourceType() == OptionsUserSourceType.AZURE_AD_GRAPH;
    }

    public void formSubmit(IRequestCycle cycle) {
        // Clears any error left from an earlier submission.
        setErrorMessage("");

        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(SetupAADParams.NAME, cycle);
            return;
        }

        IValidationDelegate delegate =
                (IValidationDelegate) getBeans().getBean("delegate");
        // When field validation fails, the user stays on this page with the delegate's messages.
        if (delegate.getHasErrors()) {
            return;
        }

        // A submit that passes validation leaves setup with no user source: the skip flag is set,
        // the type is NONE and group import is turned off.
        getSetupData().setSkipUserSource(true);
        getSetupData().setUserSourceType(OptionsUserSourceType.NONE);
        getSetupData().setImportFromGroup(false);
        gotoPage("SetupVerify", cycle);
    }

    private boolean validate(final String tenant,
                             final String appId,
                             final boolean syncDisabledUsers,
                             final String secret) {
        try {
            final boolean isConfigured = AADUserDirectory.checkConfiguration(
                tenant,
                appId,
                secret,
                syncDisabledUsers,
                getConfigManager().getString("auth.microsoft.region"),
                getConfigManager().getString("ldap.schema.secondary-username-field"),
                getConfigManager().getString("ldap.schema.user-card-id-field"),
                getConfigManager().getString("ldap.schema.user-second-card-id-field"),
                getConfigManager().getString("ldap.schema.user-email-field"),
                getConfigManager().getBoolean("azure-ad-user-sync-proxy-trust-all-certs"),
                getNetworkSettings());

            if (!isConfigured) {
                setErrorMessage(getMessage("azure-ad-graph-error"));
            }

            return isConfigured;
        } catch (Exception e) {
            logger.error("Error calling Azure", e);
            setErrorMessage(getMessage("azure-ad-graph-error"));
            return false;
        }
    }

    public void testSettings() {
        try {
            // The status uses the ID that the popup script on the rendered page already points to.
            TaskStatus taskStatus = new TaskStatus(getMessage("test-sync-settings"), getTaskID());
            taskStatus.setReadOnly(true);

            // A new ID is stored so the next test run gets its own status entry, separate from the
            // one just registered.
            setTaskID(TaskStatus.getUniqueTaskID());

            final LongRunningTaskStatus page =
                    (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
            page.addTask(taskStatus);

            // Schedules testSettingsTask on this page by name, with taskStatus as its only
            // argument; exceptions here are only logged, not shown to the user.
            backgroundTaskManager.addSingleRunTask(taskStatus, this, "testSettingsTask", new Object[]{taskStatus}, 2000);
        }
        catch (Exception e) {
            logger.error("Error occurred testing user sunc settings", e);
        }
    }

    public void testSettingsTask(TaskStatus taskStatus) {
        userSourceUtils.performTestSettingsTask(taskStatus);
    }

    public String getTestOnClickJS() {
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page =
                (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");

        // The popup opens only when the tenant ID, app ID and client secret fields are all
        // non-empty. The "javascript:" prefix is removed from the popup script because it is
        // embedded inside this one.
        return
                "javascript:if (document.getElementById('tenantID').value.length > 0 && " +
                "document.getElementById('appID').value.length > 0 && " +
                "document.getElementById('clientSecret').value.length > 0) {" +
                page.getPopupJavaScriptForPage(getTaskID()).replaceAll("javascript:", "") +
                " }";
    }

    @Autowired
    public void setBackgroundTaskManager(final BackgroundTaskManager backgroundTaskManager) {
        this.backgroundTaskManager = backgroundTaskManager;
    }

    @Autowired
    public void setUserSourceUtils(final UserSourceUtils userSourceUtils) {
        this.userSourceUtils = userSourceUtils;
    }
}
