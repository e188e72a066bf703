/*
 * Collects the Samba server and credentials during setup, and the page is shown only for the UNIX
 * or Mac Samba user source types. A submit saves one settings string as both the authentication
 * and the user source environment, then either starts a background connection test or moves on.
 * Each render makes sure a task id exists, and testSettings builds its task with that id before
 * replacing it, so the popup from getTestOnClickJS follows the matching run.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.components.OptionsUserSource;
import biz.brarorex.pcng.web.pages.LongRunningTaskStatus;
import biz.brarorex.pcng.web.util.UserSourceUtils;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.IValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class SetupSambaParams extends BaseSetupPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(SetupSambaParams.class);

    public static final String NAME = "SetupSambaParams";

    private UserSourceUtils userSourceUtils;
    private BackgroundTaskManager backgroundTaskManager;

    public abstract String getSelectedButton();

    public abstract String getTaskID();

    public abstract void setTaskID(String value);

    @Override
    public void pageBeginRender(final PageEvent event) {
        super.pageBeginRender(event);

        // The id is only created when missing, so the rendered popup script and the next test task
        // share it.
        if (getTaskID() == null) {
            setTaskID(TaskStatus.getUniqueTaskID());
        }
    }

    @Override
    protected boolean displayPage(final SetupData data) {
        return data.getUserSourceType() == OptionsUserSourceType.UNIX_SAMBA || data.getUserSourceType() == OptionsUserSourceType.MAC_SAMBA;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void formSubmit(final IRequestCycle cycle) {
        setErrorMessage("");

        // Going back skips validation and saving.
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(SetupSambaParams.NAME, cycle);
            return;
        }

        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

        // Only field validator errors block the submit.
        if (delegate.getHasErrors()) {
            return;
        }

        // The server, user name and password are combined into one string by the shared user
        // source component helper.
        final String sambaEnvStr = OptionsUserSource.formatSambaEnvConfigString(getSetupData().getUserSourceServer(), getSetupData().getUserSourceUserName(), getSetupData().getUserSourcePassword());

        // The same Samba settings are stored for both auth and user source
        getConfigManager().setString("user-source.type", getSetupData().getUserSourceType().getName());
        getConfigManager().setString("auth.source.env-vars", sambaEnvStr);
        getConfigManager().setString("user-source.env-vars", sambaEnvStr);

        // The settings are saved before either path, so a test uses what was just entered.
        if ("testSettings".equals(getSelectedButton())) {
            testSettings();
        } else {
            gotoNextPage(SetupSambaParams.NAME, cycle);
        }
    }

    public void testSettings() {
        try {

            // Uses the id already in the rendered popup script, so the popup tracks this run.
            final TaskStatus taskStatus = new TaskStatus(getMessage("test-sync-settings"), getTaskID());

            // The next test run gets a fresh task id
            setTaskID(TaskStatus.getUniqueTaskID());

            final LongRunningTaskStatus page = (LongRunningTaskStatus) getRequestCycle().getPage("LongRunningTaskStatus");
            // The task is registered with the status page before it is queued, so the popup can
            // find it.
            page.addTask(taskStatus);
            // The background task calls testSettingsTask on this page by its method name, so
            // renaming that method breaks the test.
            backgroundTaskManager.addSingleRunTask(taskStatus, this, "testSettingsTask", new Object[] {taskStatus}, 2000);

        } catch (Exception e) {
            logger.error("Error occurred testing user sunc settings", e);
        }
    }


    public void testSettingsTask(final TaskStatus taskStatus) {
        userSourceUtils.performTestSettingsTask(taskStatus);
    }

    public String getTestOnClickJS() {
        final IRequestCycle cycle = getPage().getRequestCycle();
        final LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
        // The popup opens only when the server, user name and password fields are all non-empty;
        // the popup's "javascript:" prefix is stripped so it can sit inside the if block.
        return "javascript:if (document.getElementById('domainServer').value.length > 0 && document.getElementById('userName').value.length > 0 && document.getElementById('password').value.length > 0) {" + page.getPopupJavaScriptForPage(getTaskID()).replaceAll("javascript:", "") + " }";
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
