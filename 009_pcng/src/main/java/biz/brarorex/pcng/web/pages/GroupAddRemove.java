package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.util.TaskStatus;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;

public abstract class GroupAddRemove extends BasePaperCutPage implements
    PageRenderListener {
  private static final Log logger = LogFactory.getLog(GroupAddRemove.class);

  /**
   * Names a lock held per visit, so concurrent group loads in one visit are serialised.
   */
  private static final String GROUP_LOAD_LOCK_NAME = "group-load-lock";

  public abstract String getSelectedButton();

  public abstract GroupManager getGroupManager();

  public abstract UserDirectoryFactory getUserDirectoryFactory();

  public abstract BackgroundTaskManager getBackgroundTaskManager();

  public abstract SynchronisationManager getSynchronisationManager();

  public abstract String getTaskID();

  public abstract void setTaskID(String taskID);

  public abstract void setGroupModel(IPropertySelectionModel groupModel);

  public abstract IPropertySelectionModel getGroupModel();

  private List<String> _selectedGroups;

  /**
   * Clears the selection kept in a plain field rather than an abstract page property.
   */
  public void initalize() {
    _selectedGroups = null;
  }

  protected void initialize() {
    super.initialize();
    initalize();
  }

  /**
   * Set-up the task ID and, when rewinding, the model of groups for the add
   * remove page
   */
  public void pageBeginRender(PageEvent event) {
    // The task ID is generated once and kept until formSubmit clears it. The popup script and the
    // TaskStatus then refer to the same ID.
    if (getTaskID() == null) {
      setTaskID(TaskStatus.getUniqueTaskID());
    }

    // On rewind the model must already exist so the submitted selections can be matched to
    // options. It is rebuilt only if it is missing.
    if (event.getRequestCycle().isRewinding()) {
      if (getGroupModel() == null) {
        setGroupModel(makeModel());
      }
    }

    // The warning is added only when rendering, so a submit does not add it twice.
    if ((!event.getRequestCycle().isRewinding())
        && (getUserDirectoryFactory().isGroupListOverrideEnabled())) {
      addWarningMessage("The list of group names is not sourced from the operating system, but from the config key 'user-source.group-list-override'.");
    }
  }

  /**
   * Builds the selection model, pre-selects all currently configured
   * non-special groups and shows this page. Only one load may run per visit
   * at a time.
   */
  public void selectGroups() {
    Lock l = getPaperCutVisit().getVisitLevelLock(GROUP_LOAD_LOCK_NAME);

    // Attempt to acquire the lock
    if (l.tryLock()) {
      try {
        setGroupModel(makeModel());

        // Try to pre-populate the list with group names previously configured.
        List<String> s = new ArrayList<String>();

        List<Group> allGroups = getGroupManager().getAllGroups();

        for (Group g : allGroups) {
          // Skip special groups
          if (g.isSpecialGroup()) {
            continue;
          }

          s.add(g.getGroupName());
        }

        // Pre-selects the non-special groups already in the database.
        setSelectedGroups(s);

        getRequestCycle().activate(this);
      } finally {
        // Released even if building the model or activating the page throws.
        l.unlock();
      }
    } else {
      addErrorMessage(getMessages().getMessage("group-load-in-progress"));
    }
  }

  /**
   * Sets up the model for the add remove page
   */
  private IPropertySelectionModel makeModel() {
    String[] empty = new String[0];

    List<String> groupsFromDirectory = getUserDirectoryFactory()
        .getInstance().getAllGroupNames();

    List<Group> groupsFromDataBase = getGroupManager().getAllGroups();

    // The set merges directory and database names and drops duplicates. Groups that are configured
    // but no longer in the directory still appear as options.
    Set<String> groupNameSet = Sets.newHashSet();
    groupNameSet.addAll(groupsFromDirectory);
    for (Group g : groupsFromDataBase) {
      // Skip special groups
      if (!g.isSpecialGroup()) {
        groupNameSet.add(g.getGroupName());
      }
    }

    List<String> groupNameList = Lists.newArrayList(groupNameSet);

    // Sort alphabetically ignoring case.
    Collections.sort(groupNameList, String.CASE_INSENSITIVE_ORDER);

    IPropertySelectionModel groupModel = new StringPropertySelectionModel(
        groupNameList.toArray(empty));

    return groupModel;
  }

  public void formSubmit(IRequestCycle cycle) {
    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("Cancel save");
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Save group list");
        logger.debug("Saving groups: " + getSelectedGroups().toString());
      }

      // In demo mode no change is made. The task is completed at once so the status page shows the
      // message, and the ID is cleared for the next task.
      if (isDemoMode()) {
        addWarningMessage("You cannot add/remove groups in demo mode.");

        TaskStatus taskStatus = new TaskStatus(
            getMessage("configuring-groups"), getTaskID());
        taskStatus.setMessage("You cannot add/remove groups in demo mode.");
        taskStatus.setComplete(true);
        setTaskID(null);

        LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
            .getPage("LongRunningTaskStatus");

        page.addTask(taskStatus);
        return;
      }

      List<Group> currentGroupsList = getGroupManager().getAllGroups();
      // Includes special group names, so selecting a name equal to a special group never creates a
      // second group with that name.
      Set<String> currentGroupNamesSet = new HashSet<String>(
          currentGroupsList.size());

      // Collect the names of the currently configured groups
      for (Group g : currentGroupsList) {
        currentGroupNamesSet.add(g.getGroupName());
      }

      // for each group that we have now, if it's not in the selected list,
      // delete it
      for (Group g : currentGroupsList) {
        // The special groups should never be deleted
        if (g.isSpecialGroup()) {
          continue;
        }

        // If the selected group was removed, we need to delete it
        if (!getSelectedGroups().contains(g.getGroupName())) {
          logger.debug("deleting group: " + g.getGroupName());
          getGroupManager().deleteGroup(g);
        }
      }

      // Add to the database all new group names
      final List<String> addedGroups = new ArrayList<String>();

      // for each selected group
      for (String s : getSelectedGroups()) {
        // Only add a new group if it was not in the currently enabled groups
        if (!currentGroupNamesSet.contains(s)) {
          logger.debug("adding group: " + s);

          // Only groups created here are synchronised later.
          getGroupManager().createGroup(s);
          addedGroups.add(s);
        }
      }

      final TaskStatus taskStatus = new TaskStatus(
          getMessage("configuring-groups"), getTaskID());

      // Clear the task ID so a new one is generated for the next task
      setTaskID(null);

      // The runnable captures the final list and status and runs later on a background thread,
      // after this request has returned.
      if (addedGroups.size() > 0) {
        logger.debug("kicking off background task to sync groups");

        getBackgroundTaskManager().addSingleRunTask(taskStatus,
            new Runnable() {
              public void run() {
                getSynchronisationManager().syncGroups(addedGroups,
                    taskStatus);
              }
            });
      } else {
        // if we haven't added any groups we can consider our work done
        taskStatus.setComplete(true);
      }

      LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
          .getPage("LongRunningTaskStatus");
      page.addTask(taskStatus);
    }

    // Clearing the model on both cancel and save makes the next visit rebuild it from current
    // directory data.
    setGroupModel(null);

    GroupList page = (GroupList) cycle.getPage("GroupList");
    cycle.activate(page);
  }

  public String getTaskOnClickJS() {
    IRequestCycle cycle = getPage().getRequestCycle();
    LongRunningTaskStatus page = (LongRunningTaskStatus) cycle
        .getPage("LongRunningTaskStatus");

    // Uses the current task ID, which is the ID the next submit gives its TaskStatus.
    return page.getPopupJavaScriptForPage(getTaskID());
  }

  public List<String> getSelectedGroups() {
    return _selectedGroups;
  }

  public void setSelectedGroups(List<String> selectedGroups) {
    this._selectedGroups = selectedGroups;
  }
}
