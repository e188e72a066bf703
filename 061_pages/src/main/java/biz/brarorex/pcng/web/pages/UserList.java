/*
 * Backs the admin page that lists users with accounts. Filter choices are held in abstract page
 * properties. loadFilter turns them into one UserListFilter, which drives the row count and paged
 * rows of the inner table model as well as the parameters of the user report. pageBeginRender
 * builds the group and activity drop-down models once and adds setup warnings on normal renders.
 * Quick find either jumps straight to a single user's details page or leaves the typed text in
 * place, where it becomes a LIKE filter on the list.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.LastUserActivityEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.userSync.UserSourceTypeConfig;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.components.FilterPanel;
import biz.brarorex.pcng.web.util.EnumPropertySelectionModel;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.contrib.table.components.TableView;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.contrib.table.model.ITableModel;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class  UserList extends BasePaperCutPage implements PageRenderListener
{
  protected final static Logger logger = LoggerFactory.getLogger(UserList.class);

  public final static String PAGE_NAME = "UserList";

  /**
   * Created once per page instance, so getTableModel hands the table view the same object and its
   * cached row count on every call.
   */
  private final IBasicTableModel _tableModel = createNewTableModel();

  /**
   * Set by setter injection; pageBeginRender dereferences it on every non-rewind render, so it
   * must be injected before the page renders.
   */
  private UserSourceTypeConfig userSourceTypeConfig;


  @Override
  public AccessRightList getPageAccessRights()
  {
    return new AccessRightList(AccessRight.CanAccessUsersSection);
  }
  
  // -- Page and component properties

  
  public abstract String getFilterGroup();

  public abstract void setFilterGroup(String group);

  public abstract Boolean getFilterAccountRestrictionStatus();

  public abstract void setFilterAccountRestrictionStatus(
      Boolean restrictionStatus);

  public abstract Double getFilterMinBalance();

  public abstract void setFilterMinBalance(Double minBalance);

  public abstract  Double getFilterMaxBalance();

  public abstract void setFilterMaxBalance(Double maxBalance);

  public abstract String getFilterOffice();
  
  public abstract String getFilterDepartment();
  
  public abstract String getFilterNotes();

  public abstract void setFilterOffice(String office);
  
  public abstract void setFilterDepartment(String department);
  
  public abstract void setFilterNotes(String notes);
  
  public abstract LastUserActivityEnum getFilterLastUserActivity();

  public abstract void setFilterLastUserActivity(LastUserActivityEnum lastUserActivity);

  public abstract Date getFilterLastUserActivityDate();

  public abstract void setFilterLastUserActivityDate(Date lastUserActivityDate);

  public abstract Boolean getFilterPrintingDisabledStatus();

  public abstract void setFilterPrintingDisabledStatus(Boolean printingDisabledStatus);

  public abstract Boolean getFilterShowUsersWithNoGroupEnabled();

  public abstract void setFilterShowUsersWithNoGroupEnabled( Boolean showUsersWithNoGroupEnabled);
  
  public abstract void setFilterShowUsersWithNoCardNumber( Boolean showUsersWithNoCardNumber);
  
  public abstract Boolean getFilterShowUsersWithNoCardNumber();

  public abstract IPropertySelectionModel getGroupListModel();

  public abstract void setGroupListModel(IPropertySelectionModel groupListModel);
  
  public abstract IPropertySelectionModel getLastUserActivityModel();

  public abstract void setLastUserActivityModel(IPropertySelectionModel lastUserActivityModel);

  public abstract void setTableColumn(ITableColumn tableColumn);
  
  public abstract ITableColumn getTableColumn();

  // The current table row and a count of the rows rendered so far; the count is
  // reset at the start of each render.
  private Object tableRow;
  private int rowIndex;

  /**
   * Only non-null rows advance the counter, so after the first real row rowIndex is 1, after the
   * second 2, and so on.
   */
  public void setTableRow(Object row) {
    tableRow = row;
    
    if (row != null) {
      rowIndex++;
    }
  }
  
  public Object getTableRow() {
    return tableRow;
  }
  
  public int getRowIndex() {
    return rowIndex;
  }
  
  // -- Injected properties

  public abstract AccountManager getAccountManager();

  public abstract GroupManager getGroupManager();

  public abstract UsageLogManager getUsageLogManager();

  public abstract UserManager getUserManager();

  // -- Page/Component listeners.

  public void pageBeginRender(PageEvent event)
  {
    // Reset here so that numbering restarts on each render instead of carrying over from the
    // previous request.
    this.rowIndex = 0;
    
    // Built only while the property is null, so the group list is computed once and then reused
    // until the property is cleared.
    if (getGroupListModel() == null)
    {
      Collection<Group> groupList = getGroupManager().getAllGroups();
      Set<String> accessGroupList = getPaperCutVisit().getAdminLimitUserAccessToGroups();
      // An empty set means the admin has no group limit. Otherwise only the permitted groups stay
      // in the list, plus the all-users group, which is always kept.
      if (!accessGroupList.isEmpty()) {
        logger.debug("Restricting group list to: {}", accessGroupList);
        groupList = Collections2.filter(groupList, input -> input.isAllUsersGroup() || accessGroupList.contains(input.getGroupName()));
      }
      // The array is sized from the (possibly filtered) collection, so every slot is filled by the
      // loop below.
      String[] groups = new String[groupList.size()];
      int i = 0;
      for (Group group : groupList)
      {
        // The all-users group is offered as an empty string, so picking it leaves getFilterGroup
        // blank and no group condition counts as applied in isFilterApplied.
        if (group.isAllUsersGroup()) {
          groups[i++] = "";
        }
        else {
          groups[i++] = group.getDisplayName(getLocale());
        }
      }
      IPropertySelectionModel model = new StringPropertySelectionModel(groups);
      setGroupListModel(model);
    }
    if (getLastUserActivityModel() == null)
    {
      List<LastUserActivityEnum> enumList = Lists.newArrayList();
      // The leading null becomes the blank "any activity" choice, ahead of the real enum values.
      enumList.add(null);
      enumList.addAll(LastUserActivityEnum.getEnumList());
      setLastUserActivityModel(new EnumPropertySelectionModel((List) enumList, getMessages(), "LastUserActivityEnum"));
    }

    // Warnings are added only while rendering, not while a submitted form is being rewound.
    if (!event.getRequestCycle().isRewinding())
    {
      if (userSourceTypeConfig.get().equals(OptionsUserSourceType.NONE)) {
        addWarningMessage(OptionsUserSourceType.getWarnMessageForNoUserSource());
      }
      
      if (getConfigManager().getBoolean("setup.account-selection.show-setup-msg")) {
        addWarningMessage(getMessage("account-selection-not-setup"));
      }      
    }
  }

  /**
   * This determines if the printing report should be visible.
   * 
   * The report is only shown when there is a print module and the current admin
   * has access to reports.
   * 
   * @return true if the report should be available.
   */
  public boolean isPrintingReportVisible()
  {
    return getPaperCutGlobal().hasPrintModule() && canAccessReports();
  }

  /**
   * A null flag counts as false; when the no-group filter is on, the group drop-down is disabled
   * because loadFilter ignores it anyway.
   */
  public boolean isFilterGroupOptionDisabled()
  {
    return getFilterShowUsersWithNoGroupEnabled() != null
        && getFilterShowUsersWithNoGroupEnabled();
  }

  /**
   * Shown only to admins whose group limit set is present and empty; a null set hides the option.
   */
  public boolean isFilterUsersWithNoGroupVisible()
  {
    Set<String> adminLimitUserAccessToGroups = getPaperCutVisit().getAdminLimitUserAccessToGroups();
    return adminLimitUserAccessToGroups != null && adminLimitUserAccessToGroups.isEmpty();
  }

  /**
   * Returns true as soon as any filter holds a value. A last-activity date on its own does not
   * count, and the two no-group and no-card flags count only when true.
   */
  public boolean isFilterApplied()
  {
    if (StringUtils.isNotBlank(getFilterGroup())) return true;
    if (getFilterMaxBalance() != null || getFilterMinBalance() != null) return true;
    if (getFilterAccountRestrictionStatus() != null) return true;
    if (StringUtils.isNotBlank(getFilterDepartment())) return true;
    if (StringUtils.isNotBlank(getFilterOffice())) return true;
    if (StringUtils.isNotBlank(getFilterNotes())) return true;
    if (getFilterLastUserActivity() != null) return true;
    if (getFilterPrintingDisabledStatus() != null) return true;
    if (getFilterShowUsersWithNoGroupEnabled() != null && getFilterShowUsersWithNoGroupEnabled()) return true;
    if (getFilterShowUsersWithNoCardNumber() != null && getFilterShowUsersWithNoCardNumber()) return true;
    
    return false;
  }

  /**
   * The quick-find name is not cleared here, so a pending quick-find text still narrows the list
   * after this runs.
   */
  public void clearFilters(IRequestCycle cycle)
  {
    setFilterGroup(null);
    setFilterAccountRestrictionStatus(null);
    setFilterShowUsersWithNoGroupEnabled(null);
    setFilterPrintingDisabledStatus(null);
    setFilterMinBalance(null);
    setFilterMaxBalance(null);
    setFilterDepartment(null);
    setFilterOffice(null);
    setFilterNotes(null);
    setFilterLastUserActivity(null);
    setFilterLastUserActivityDate(null);
    setFilterShowUsersWithNoCardNumber(null);
  }

  /**
   * Get the current table model. This method is declared here to ensure that
   * the table view component gets a stable table model object. The table model
   * may have private data cached so it should not be recreated when it's called
   * every time by the component.
   * 
   * @return the table model of this page
   */
  public IBasicTableModel getTableModel()
  {
    return _tableModel;
  }

  // -- quick find

  public abstract String getQuickFindUserName();

  public abstract void setQuickFindUserName(String quickFindUserName);

  /**
   * Column list for the contrib Table; the two printing totals are appended only when a print
   * module exists. Without one the spec has five columns.
   */
  public String getTableCols()
  {
    StringBuilder sb = new StringBuilder("!icon,userName,fullName,balance,restricted");
    if (getPaperCutGlobal().hasPrintModule()) {
      sb.append(",totalPages,totalJobs");
    }
    return sb.toString();
  }

  /**
   * Looks a user up by user name, then by card number, then by secondary user name when that
   * option is enabled. A hit opens that user's details and clears the field. A miss leaves the
   * text set, so loadFilter applies it as a name filter on the redisplayed list.
   */
  public void doQuickFind(IRequestCycle cycle)
  {
    String userName = getQuickFindUserName();
    if (StringUtils.isNotBlank(userName)) {
      User u = getUserManager().getUser(userName);
      if (u == null) {
        u = getUserManager().getUserByCardNumber(userName);
        if (u == null && getConfigManager().getBoolean("secondary-user-name.enabled")) {
          u = getUserManager().getUserBySecondaryUserName(userName);
        }
      }
      if (u != null) {
        UserDetails userDetails = (UserDetails) cycle.getPage("UserDetails");
        userDetails.editUser(u.getId());
        setQuickFindUserName("");
        return;
      }
    }
    logger.debug("Performing quick filter for: {}", getQuickFindUserName());
  }

  /**
   * Rows come from getUsersWithAccountInfo: index 0 is the User, 1 the restricted flag and 4 the
   * balance. Disabled printing (with a print module) takes precedence, then unrestricted, then a
   * positive balance. For example, restricted with balance 0.0 gives accountNoCredit.
   */
  public IAsset getAccountIconAsset(Object[] row) {
    User u = (User) row[0];
    boolean restricted = (Boolean) row[1];    
    double balance = (Double) row[4];   
    
    if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {
      return getAsset("userDisabled");
    }
    
    if (!restricted) {
      return getAsset("accountUnrestricted");
    }
    if (balance > 0) {
      return getAsset("accountRestricted");
    }
    else {
      return getAsset("accountNoCredit");
    }
 
  }
  
  /**
   * Uses the same precedence as getAccountIconAsset. For a disabled user it joins the disabled
   * text with the restriction text. For example, disabled with no end date, restricted, balance
   * 5.0 gives the indefinite message, then ", ", then the restricted message.
   */
  public String getRestrictedTitle(Object[] row) {

    User u = (User) row[0];
    boolean restricted = (Boolean) row[1];
    double balance = (Double) row[4];  
    
    if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {

      StringBuilder message = new StringBuilder();
      
      if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {
        if (u.getDisabledPrintingUntil() == null) {
          message.append(getMessages().getMessage("disabled-printing-indefinitely"));
        } else {
          message.append(getMessages().format("disabled-printing-until", formatDateTime(u.getDisabledPrintingUntil())));
        }
      }
      if (restricted) {
        message.append(", ");
        message.append(getMessages().getMessage(balance > 0 ? "restricted" : "no-credit"));
      }      
      // Strips a trailing separator left when the appended restriction text is empty.
      return StringUtils.removeEnd(message.toString(), ", ");
    }
    
    if (!restricted) {
      return getMessages().getMessage("unrestricted");
    }
    if (balance > 0) {
      return getMessages().getMessage("restricted");
    }
    else {
      return getMessages().getMessage("no-credit");
    }
  }

  /**
   * The report gets the same filter as the table. When the table view and its model exist, the
   * current sort is also passed, through a small Table wrapper, because getSortParams takes a
   * Table.
   */
  public DataParams getUserReportDataParams() {
    DataParams dataParams = new DataParams();
    dataParams.setParam("filter", loadFilter());
    
    TableView tableView = (TableView) getComponent("usersTableView");
    if (tableView != null) {
      final ITableModel tableModel = tableView.getTableModel();
      if (tableModel != null) {
        dataParams.getSortParams(new Table() {
          public ITableModel getTableModel() {
            return tableModel;
          }
        });  
      }
    }
    
    return dataParams;
  }
  
  public DataParams getLast30DaysParams() {
    // Runs from midnight 30 days ago through the last second of today, which is 31 calendar days
    // including today.
    Date from = DateTimeUtils.truncateTime(DateTimeUtils.addDays(new Date(), -30));
    Date to = DateTimeUtils.getLastSecondOfDay(new Date());

    return new DataParams(from, to);
  }

  public void actionBulkUser(IRequestCycle cycle)
  {
    GroupMemberOperations page = (GroupMemberOperations) cycle.getPage("GroupMemberOperations");
    page.showPage();
  }
  
  /**
   * Resets every filter, applies the group only where the admin may see it, unfolds the filter
   * panel and makes this page the one to render.
   */
  public void showGroupMembers(String groupName)
  {
    clearFilters(getRequestCycle());
    
    /*
     * If the admin is limited to only users in certain groups then the filter group is only
     * set when it is one of those groups.
     */
    if (getPaperCutVisit().getAdminLimitUserAccessToGroups().isEmpty()
        || getPaperCutVisit().getAdminLimitUserAccessToGroups().contains(groupName)) {
      setFilterGroup(groupName);
    }
    else {
      setFilterGroup(null);
    }
    
    FilterPanel fp = (FilterPanel) getComponent("filter");
    fp.setHidden(false);
    
    getRequestCycle().activate(this);
  }

  /**
   * Subclasses can re-define if they want to use a different table model.
   */
  protected IBasicTableModel createNewTableModel()
  {
    // Called from the field initializer during construction, so an override runs before the
    // subclass's own fields are initialized.
    return new UserListTableModel();
  }

  protected UserListFilter loadFilter()
  {
    UserListFilter filter = new UserListFilter();
    
    // Converts the selected display label into the group's internal name for the query.
    String filterGroup = Group.getInternalName(getFilterGroup(), getLocale());

    if (StringUtils.isNotBlank(getQuickFindUserName())) {
      // Mode 1 matches names that start with the text, on the user name only. Any other mode
      // matches the text anywhere, on more than the user name. For example, "jo" becomes "jo%" in
      // mode 1 and "%jo%" otherwise. Typed wildcards are escaped first so they match literally.
      int quickSearchMode = getConfigManager().getInteger("user-list.quick-find-mode");
      if (quickSearchMode == 1) {
        filter.setLikeName(UserListFilter.escapeLikeWildcards(getQuickFindUserName()) + "%");
        filter.setLikeNameSearchesUserNameOnly(true);
      }
      else {
        filter.setLikeName("%" + UserListFilter.escapeLikeWildcards(getQuickFindUserName()) + "%");
        filter.setLikeNameSearchesUserNameOnly(false);
      }
    }
    
    /*
     * If the filter has been set to only show users with no group then we exclude all other group
     * filters.  
     *     
     * If the filter group has NOT been set and the current logged in admin may only see
     * users belonging to specific groups then the filtering is done using all group names 
     * that that admin may see.
     * 
     * Otherwise the filter fetches just the selected group.
     */
    if (getFilterShowUsersWithNoGroupEnabled() != null && getFilterShowUsersWithNoGroupEnabled()) {
      // The no-group filter overrides any selected group, so the group name is cleared.
      filter.setUsersWithNoGroupOnly(getFilterShowUsersWithNoGroupEnabled());
      filter.setGroupName(null);
    }
    else if (StringUtils.isBlank(filterGroup) && !getPaperCutVisit().getAdminLimitUserAccessToGroups().isEmpty()) {
      // With no group picked, a limited admin still sees only members of their permitted groups.
      filter.setGroupNames(getPaperCutVisit().getAdminLimitUserAccessToGroups());
    }
    else {
      filter.setGroupName(filterGroup);
    }
    
    filter.setAccountRestrictionStatus(getFilterAccountRestrictionStatus());
    filter.setDisabledPrinting(getFilterPrintingDisabledStatus());
    
    // check for incorrect balances being set
    if (getFilterMinBalance() != null && getFilterMaxBalance() != null) {
      // Reversed bounds are swapped rather than giving an empty range. For example, min 10 and max
      // 5 become min 5 and max 10.
      Double maxValue = Math.max(getFilterMinBalance(), getFilterMaxBalance());
      Double minValue = Math.min(getFilterMinBalance(), getFilterMaxBalance());
      filter.setMaxBalance(maxValue);
      filter.setMinBalance(minValue);
    }
    else {
      filter.setMinBalance(getFilterMinBalance());
      filter.setMaxBalance(getFilterMaxBalance());
    }
    
    filter.setDepartmentName(getFilterDepartment());
    filter.setOfficeName(getFilterOffice());
    filter.setLikeNotes(getFilterNotes());
    
    // AFTER sets the date as a lower bound, BEFORE as an upper bound (either may be null if no
    // date was entered), and NEVER asks for users with no activity. Any other value adds no
    // condition.
    if (getFilterLastUserActivity() != null) {
      if (getFilterLastUserActivity() == LastUserActivityEnum.AFTER)
        filter.setMinActivityDate(getFilterLastUserActivityDate());
      else if (getFilterLastUserActivity() == LastUserActivityEnum.BEFORE)
        filter.setMaxActivityDate(getFilterLastUserActivityDate());
      else if (getFilterLastUserActivity() == LastUserActivityEnum.NEVER)
        filter.setHasActivity(false);
    }

    // Only a true flag is passed on; null or false leaves the filter's own default.
    if (getFilterShowUsersWithNoCardNumber() != null && getFilterShowUsersWithNoCardNumber()) filter.setUsersWithNoCardNumber(getFilterShowUsersWithNoCardNumber());

    return filter;
  }

  
  /**
   * A three-way choice: the null value with a blank label means "either", and the yes and no
   * labels come from the page locale. A new model is built on every call.
   */
  public IPropertySelectionModel getYesNoEitherModel() { 
    Boolean[] values = new Boolean[3];
    values[0] = null;
    values[1] = Boolean.TRUE;
    values[2] = Boolean.FALSE;
    String[] labels = new String[3];
    labels[0] = "";
    labels[1] = Messages.getString(Messages.class, getPage().getLocale(), "yes");
    labels[2] = Messages.getString(Messages.class,getPage().getLocale(),  "no");
    return new ValueAndLabelSelectionModel(values, labels);
  }

  /** 
   * -- Table Model (using Tapestry Contrib) for the UserList page 
   *
   */
  class UserListTableModel implements IBasicTableModel
  {
    /**
     * A value of -1 means the count has not been fetched yet; the next getRowCount queries it.
     */
    private int _userCount = -1;

    /**
     * The count is fetched with the current filter and then cached until getCurrentPageRows resets
     * it.
     */
    public int getRowCount()
    {
      if (_userCount < 0) {
        _userCount = getUserManager().countUsersWithAccount(loadFilter());
      }

      return _userCount;
    }

    public Iterator<Object[]> getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn,
        boolean bSortOrder)
    {
      String sortColumn = null;
      if (objSortColumn != null) {
        sortColumn = objSortColumn.getColumnName();
      }
      // Clearing the cache here makes the next getRowCount re-query, so the page count follows
      // filter changes made since the last fetch.
      _userCount = -1; // recount each time we get the iterator
      List<Object[]> r = getUserManager().getUsersWithAccountInfo(loadFilter(), nFirst, nPageSize, sortColumn, bSortOrder,true);

      return r.iterator();
    }
  }

  /**
   * Setter injection of the user source configuration that pageBeginRender checks.
   */
  @Autowired
  public void setUserSourceTypeConfig(UserSourceTypeConfig userSourceTypeConfig)
  {
    this.userSourceTypeConfig = userSourceTypeConfig;
  }

  /**
   * Only array rows, whose first element is the User, get a label; any other row gets an empty
   * string.
   */
  public String getFriendlyAriaLabel(Object row, String columnName, ITableModel model)
  {
    if (row instanceof Object[] rowData) {
      User user = (User) rowData[0];
      return getCustomCellMessage(columnName, rowData, user);
    }
    return "";
  }

  private String getCustomCellMessage(String columnName, Object[] rowData, User user) {
    String message;

    // "icon" gives the user name, "userName" gives the literal column name, and "restricted" gives
    // "Is <user name> restricted". Any other column gives "<column> for <user name> is " with a
    // trailing space and no value appended.
    switch (columnName) {
      case "icon" -> message = user.getUserName();
      case "userName" -> message = columnName;
      case "restricted" -> message = "Is " + user.getUserName() + " " + columnName;
      default -> message = columnName + " for " + user.getUserName() + " is ";
    }
    return message;
  }
}
