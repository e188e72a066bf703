package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.printdeploy.PrintDeployClient;
import biz.brarorex.pcng.util.TaskStatus;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nullable;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class GroupAddRemove extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(GroupAddRemove.class);
    /**
     * The lock is per visit, so two group loads from the same session cannot run at once.
     */
    private static final String GROUP_LOAD_LOCK_NAME = "group-load-lock";

    private List<String> _selectedGroups;
    private PrintDeployClient printDeployClient;

    public abstract String getSelectedButton();

    public abstract GroupManager getGroupManager();

    /**
     * Source of the directory group names; also used to see if the group list is overridden, so we can show a warning.
     */
    public abstract UserDirectoryFactory getUserDirectoryFactory();

    public abstract BackgroundTaskManager getBackgroundTaskManager();

    public abstract SynchronisationManager getSynchronisationManager();

    public abstract AuthenticationManager getAuthenticationManager();

    @Nullable
    public abstract String getTaskID();

    public abstract void setTaskID(@Nullable String taskID);

    public abstract void setGroupModel(@Nullable IPropertySelectionModel groupModel);

    @Nullable
    public abstract IPropertySelectionModel getGroupModel();

    public void initialize() {
        _selectedGroups = null;
    }

    public void pageBeginRender(PageEvent pageEvent) {
        // One task ID is kept for the life of the page state. formSubmit clears it, so the next
        // render creates a fresh one.
        if (getTaskID() == null) {
            setTaskID(TaskStatus.getUniqueTaskID());
        }

        if (pageEvent.getRequestCycle().isRewinding()) {
            /*
			 * Need to preserve page model block which will be null on re-entry.
			 */
            if (getGroupModel() == null) {
                // Rebuilding the model only when it is null avoids querying the directory again on
                // every rewind.
                setGroupModel(makeModel());
            }
        }

        if (!pageEvent.getRequestCycle().isRewinding()) {
            if (getUserDirectoryFactory().isGroupListOverrideEnabled()) {
                addWarningMessage("The list of group names is not sourced from the operating system, but from either the config key 'user-source.group-list-override' or additional-groups.txt.");
            }
        }
    }

    public void selectGroups() {
        Lock l = getPaperCutVisit().getVisitLevelLock(GROUP_LOAD_LOCK_NAME);

        // tryLock does not wait. A second concurrent request from the same visit gets an error
        // message instead of blocking, and the finally block releases the lock even if activation
        // throws.
        if (l.tryLock()) {
            try {
                // Update the model
                setGroupModel(makeModel());

                // Construct the selectedList of group names
                List<String> s = new ArrayList<String>();
                // The initial selection is every non-special group already in the database, so
                // saving without changes deletes nothing.
                List<Group> allGroups = getGroupManager().getAllGroups();

                for (Group g: allGroups) {
                    if (g.isSpecialGroup()) {
                        continue;
                    }

                    s.add(g.getGroupName());
                }

                setSelectedGroups(s);

                getRequestCycle().activate(this);
            } finally {
                l.unlock();
            }
        } else {
            addErrorMessage(getMessages().getMessage("group-load-in-progress"));
        }
    }

    /**
     * Returns the list of group names, without duplicates and sorted case-insensitively, made up of:
     * - all groups from the user directory
     * - all non-special groups in the PaperCut database
     *
     * @return A StringPropertySelectionModel of the group names
     */
    private IPropertySelectionModel makeModel() {
        String[] empty = {};
        List<String> groupsFromDirectory = new ArrayList<>();
        try {
            // If the directory fails, an error is shown and the list falls back to database groups
            // only.
            groupsFromDirectory = getUserDirectoryFactory().getInstance().getAllGroupNames();
        } catch (ServiceException e) {
            getPaperCutVisit().addErrorMessage(getMessage("get-groups-failure") + ": " + e.getCause().getMessage());
        }
        List<Group> groupsFromDataBase = getGroupManager().getAllGroups();

        // The set removes names found in both sources. It matches exact case only, so names that
        // differ only by case both appear.
        Set<String> groupNameSet = Sets.newHashSet();
        groupNameSet.addAll(groupsFromDirectory);
        for (Group g: groupsFromDataBase) {

            if (!g.isSpecialGroup()) {
                groupNameSet.add(g.getGroupName());
            }
        }

        List<String> groupNameList = Lists.newArrayList(groupNameSet);
        groupNameList.sort(String.CASE_INSENSITIVE_ORDER);

        // Passing an empty array makes toArray allocate a String[] of the right size.
        return new StringPropertySelectionModel(groupNameList.toArray(empty));
    }

    /**
     * Update papercut groups with selected values from the UI.
     */
    public void formSubmit(IRequestCycle cycle) {
        if ("CANCEL".equals(getSelectedButton())) {
            logger.debug("Cancel save");
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Save group list");
                logger.debug("Saving groups: {}", getSelectedGroups());
            }

            // Groups cannot be added or removed in demo mode.
            if (isDemoMode()) {
                addWarningMessage("You cannot add/remove groups in demo mode.");

                TaskStatus taskStatus = new TaskStatus(getMessage("configuring-groups"), getTaskID());
                taskStatus.setMessage("You cannot add/remove groups in demo mode.");
                taskStatus.setComplete(true);
                setTaskID(null);
                LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
                page.addTask(taskStatus);

                return;
            }

            // Get all currently defined groups
            List<Group> currentGroupsList = getGroupManager().getAllGroups();
            // This includes special groups, so selecting a special group's name never creates it
            // again.
            Set<String> currentGroupNamesSet = new HashSet<String>(currentGroupsList.size());

            for (Group g: currentGroupsList) {
                currentGroupNamesSet.add(g.getGroupName());
            }

            // Delete any groups from PaperCut that are not in the selected group list.
            List<String> deletedGroups = new ArrayList<String>();

            // Special groups are never deleted. The admin-group entry is removed before its group
            // is deleted.
            for (Group g: currentGroupsList) {
                if (g.isSpecialGroup()) {
                    continue;
                }

                if (getSelectedGroups().contains(g.getGroupName())) {
                    continue;
                }

                logger.debug("deleting group: {}", g.getGroupName());

                deletedGroups.add(g.getGroupName());

                getAuthenticationManager().removeAdminGroup(g);

                getGroupManager().deleteGroup(g);
            }

            // Create any groups in the selected list that don't already exist in PaperCut.
            List<String> addedGroups = new ArrayList<String>(); // A list of any newly defined group

            for (String groupName: getSelectedGroups()) {
                if (!currentGroupNamesSet.contains(groupName)) {
                    logger.debug("adding group: {}", groupName);
                    getGroupManager().createGroup(groupName);
                    addedGroups.add(groupName);
                }
            }

            /*
             * Kick off a background task to sync any new groups (The task can be skipped if no
			 * groups were newly defined)
			 */
            TaskStatus taskStatus = new TaskStatus(getMessage("configuring-groups"), getTaskID());
            setTaskID(null);

            // Only newly created groups are synced. With no additions, the task is marked complete
            // at once.
            if (!addedGroups.isEmpty()) {
                logger.debug("kicking off background task to sync groups");
                getBackgroundTaskManager().addSingleRunTask(taskStatus, () ->
                    getSynchronisationManager().syncGroups(addedGroups, taskStatus)
                );
            } else {
                taskStatus.setComplete(true);
            }

            if (!deletedGroups.isEmpty()) {
                // Asynchronously triggers cleaning of any deleted user groups in the print deploy server configs
                ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("delete-groups-print-deploy").build());
                executor.execute(() -> printDeployClient.cleanUserGroupsInPrintDeploy(deletedGroups));
                executor.shutdown();
            }

            LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");
            page.addTask(taskStatus);
        }

        // Return to the group listing page
        setGroupModel(null);
        GroupList page = (GroupList) cycle.getPage("GroupList");
        cycle.activate(page);
    }

    /**
     * Generates the javascript to render the long running task popup.
     *
     * @return The Javascript text of the Javascript function.
     */
    public String getTaskOnClickJS() {
        IRequestCycle cycle = getPage().getRequestCycle();
        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle.getPage("LongRunningTaskStatus");

        return page.getPopupJavaScriptForPage(this.getTaskID());
    }

    public List<String> getSelectedGroups() {
        return _selectedGroups;
    }

    public void setSelectedGroups(List<String> selectedGroupsList) {
        this._selectedGroups = selectedGroupsList;
    }

    @Autowired
    public void setPrintDeployClient(PrintDeployClient printDeployClient) {
        this.printDeployClient = printDeployClient;
    }
}
