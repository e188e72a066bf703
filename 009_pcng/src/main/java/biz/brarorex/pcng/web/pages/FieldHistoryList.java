package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserFieldHistory;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * The page for editing the department and office history list for a user.
 */
public abstract class FieldHistoryList extends BasePaperCutPage implements PageRenderListener {

  protected static final Log logger = LogFactory.getLog(FieldHistoryList.class);

  /**
   * Thread-safe formatter for the displayed user creation date.
   */
  private static final FastDateFormat FIELD_HISTORY_DATE_FORMAT = FastDateFormat
      .getInstance("dd MMM yyyy");

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract UserManager getUserManager();

  /**
   * Sets the ID of the user we are viewing
   */
  public abstract void setUserId(long id);

  /**
   * Gets the ID of the user we are viewing
   */
  public abstract long getUserId();

  /**
   * Sets the field type being edited
   */
  public abstract void setFieldType(UserFieldType fieldType);

  /**
   * Gets the field type being edited.
   */
  public abstract UserFieldType getFieldType();

  public abstract User getUser();

  public abstract void setUser(User u);

  /**
   * Gets the list of field records
   */
  public abstract List<UserFieldHistory> getFieldRecords();

  /**
   * Sets the field records
   * 
   */
  public abstract void setFieldRecords(List<UserFieldHistory> records);

  public abstract String getSelectedButton();

  public String getUserDisplayCreatedDate() {
    // Normalising before formatting keeps this display consistent with the normalised creation
    // date used in the start-date checks in formSubmit.
    return FIELD_HISTORY_DATE_FORMAT.format(UserFieldHistory.normalizeDate(getUser().getCreatedDate()));
  }

  public String getFieldWasOnDate() {
    return getMessages().format("on-date-was", getUserDisplayCreatedDate(), getFieldDisplayName());
  }

  public String getFieldWasChangedToText() {
    return getMessages().format("was-changed-to", getFieldDisplayName());
  }

  public String getUserDisplayName() {
    User u = getUser();
    if (StringUtils.isNotBlank(u.getFullName())) {
      return u.getFullName() + " (" + u.getUserName() + ")";
    } else {
      return u.getUserName();
    }
  }

  /**
   * Get the localised display name for the field type
   */
  public String getFieldDisplayName() {
    UserFieldType fieldType = getFieldType();

    if (fieldType == UserFieldType.DEPARTMENT) {
      return getMessages().getMessage("department");
    } else if (fieldType == UserFieldType.OFFICE) {
      return getMessages().getMessage("office");
    } else {
      // Any other field type, including null, falls back to this fixed text, which is not
      // localised.
      return "UNKNOWN";
    }
  }

  /**
   * Get the localised display heading name for the field type
   */
  public String getFieldDisplayHeading() {
    UserFieldType fieldType = getFieldType();

    if (fieldType == UserFieldType.DEPARTMENT) {
      return getMessages().getMessage("department-heading");
    } else if (fieldType == UserFieldType.OFFICE) {
      return getMessages().getMessage("office-heading");
    } else {
      return "UNKNOWN";
    }
  }

  @Override
  public String getPageTitle() {
    return getMessages().format("title-skeleton", getFieldDisplayHeading(), getUser().getUserName());
  }

  public String getTopPanelText() {
    return getMessages().format("top-text-1", getFieldDisplayName());
  }

  public String getNoEntriesText() {
    return getMessages().format("no-history", getFieldDisplayName());
  }

  private String getEmptyFieldString() {
    return getMessages().format("empty-field", getFieldDisplayName());
  }

  /**
   * Blank values were replaced by the localised placeholder when the records were loaded, so both
   * blank values and the placeholder count as empty here.
   */
  public boolean isPopulated() {
    String emptyField = getEmptyFieldString();
    for (UserFieldHistory r : getFieldRecords()) {
      if (StringUtils.isNotBlank(r.getFieldValue())
          && !StringUtils.equals(r.getFieldValue(), emptyField)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determines if the current visit can edit or not
   */
  private boolean canEdit() {
    return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditUsers);
  }

  /**
   * Goes to this page with the specified user ID and field type selected.
   * 
   * @param userId the ID of the user to show the history of
   * @param fieldType the type of the field to show the history of
   */
  public void selectUserIdAndFieldTypeThenActivate(long userId, UserFieldType fieldType) {
    // The user ID and field type must be set before activation because pageBeginRender reads them
    // to load the user and records.
    setUserId(userId);
    setFieldType(fieldType);
    getRequestCycle().activate(this);
  }

  /**
   * Reloads the user and the field history of the selected field type from
   * the database.
   */
  private void reloadCachedObjects() {
    long userId = getUserId();
    UserFieldType fieldType = getFieldType();

    if (logger.isDebugEnabled()) {
      logger.debug("Load user field history from DB: userId=" + userId + ",fieldType=" + fieldType);
    }

    User u = getUserManager().getUserById(userId);

    // With no such user, the user and records stay unset and the request is redirected to the user
    // list.
    if (u == null) {
      addErrorMessage(getMessages().format("user-not-exists", String.valueOf(userId)));
      WebUtils.redirectToPage(getRequestCycle(), "UserList");
      return;
    }

    setUser(u);

    List<UserFieldHistory> records = getUserManager().getUserFieldHistoryRecords(u, fieldType);

    // Blank values are shown as a localised placeholder. formSubmit turns the placeholder back
    // into "" before saving.
    String emptyFieldString = getEmptyFieldString();
    for (UserFieldHistory r : records) {
      if (StringUtils.isBlank(r.getFieldValue())) {
        r.setFieldValue(emptyFieldString);
      }
    }

    setFieldRecords(records);

    if (logger.isDebugEnabled()) {
      logger.debug("Reloading user field history " + records.size() + " records for user=" + u);
      for (UserFieldHistory r : records) {
        logger.debug(" " + r);
      }
    }
  }

  /**
   * Called before rendering the page. We load any initial data required for
   * displaying here.
   */
  public void pageBeginRender(PageEvent event) {
    if (logger.isDebugEnabled()) {
      long id = getUserId();
      UserFieldType fieldType = getFieldType();

      logger.debug("pageBeginRender: rewinding=" + event.getRequestCycle().isRewinding() + ",id=" + id
          + ",fieldType=" + fieldType);
    }

    // Load the cached objects if missing, otherwise reload them when not
    // rewinding and there are no errors
    if (getUser() == null || getFieldRecords() == null) {
      // Always load when either cached object is missing.
      reloadCachedObjects();
    } else if (!event.getRequestCycle().isRewinding() && getErrorMessages().size() == 0) {
      reloadCachedObjects();
    }
  }

  /**
   * Deletes the record corresponding to this user, field type and history
   * record whose ID is specified in the parameter to this method.
   */
  public void deleteRecord(IRequestCycle cycle) {
    // Ensure we have permission to delete
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    logger.debug("serviceParameters=" + cycle.getServiceParameters());

    // The first service parameter must be a String.
    String arg0 = (String) cycle.getServiceParameters()[0];

    logger.debug("arg0=" + arg0);

    // The record ID follows a 6 character prefix
    String numberPart = arg0.substring(6);
    long id = Long.parseLong(numberPart);

    logger.debug("deleteRecord; id=" + id);

    // Delete the record
    getUserManager().deleteUserFieldHistoryRecord(getUser(), getFieldType(), id);

    // Write application log
    getApplicationLogManager().logInfo(
        getClass(),
        "FieldHistoryList.deleted-change",
        new String[] { getPaperCutVisit().getUserName(), getFieldDisplayName(),
            getUser().getUserName() });

    addStatusMessage(getMessage("delete-success"));
  }

  /**
   * Performs validation and updates the user field history.
   */
  public void formSubmit(IRequestCycle cycle) {
    logger.debug("formSubmit: ,userId=" + getUserId() + ",fieldType=" + getFieldType());

    String selectedButton = getSelectedButton();
    // Cancel is handled before the permission check, so users without edit rights can still leave
    // the page.
    if ("CANCEL".equals(selectedButton)) {
      cycle.activate("UserDetails");
      return;
    }

    // Ensure we have permission to edit
    if (!canEdit()) {
      addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
      return;
    }

    ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

    // If tapestry frmValidator has errors, return, otherwise do my own
    // validation
    if (delegate.getHasErrors()) {
      logger.error("ValidationDelegate error: " + delegate.getFirstError().toString());
      addErrorMessage(delegate.getFirstError().toString());

      return;
    }

    // Normalised the same way as the creation date, so the start-date checks compare like with
    // like.
    Date now = UserFieldHistory.normalizeDate(Calendar.getInstance().getTime());

    User u = getUser();
    List<UserFieldHistory> records = getFieldRecords();
    Date creationDate = UserFieldHistory.normalizeDate(u.getCreatedDate());

    // Trim all of the field values
    for (UserFieldHistory r : records) {
      // trimToEmpty also turns null into "", so later comparisons and the save never see null.
      r.setFieldValue(StringUtils.trimToEmpty(r.getFieldValue()));
    }

    // Convert all fields that have the default string to empty string for saving
    String emptyField = getEmptyFieldString();
    for (UserFieldHistory r : records) {
      if (StringUtils.equals(r.getFieldValue(), emptyField)) {
        r.setFieldValue("");
      }
    }

    // The list must hold at least one record. The first record's start date is never checked
    // against the creation date or today.
    UserFieldHistory r0 = records.get(0);

    // Note we compare each record with the previous one, so the first record
    // is not included in the sublist.
    for (UserFieldHistory r : records.subList(1, records.size())) {
      // Validate that the start date is not set before the user was created.
      if (UserFieldHistory.normalizeDate(r.getStartDate()).compareTo(creationDate) < 0) {
        logger.debug("Date before user created: r=" + r);
        addErrorMessage(getMessages().format("date-before-creation", u.getUserName(),
            formatDate(creationDate)));
        return;
      }
      // Validate that some date is not set in the future
      if (UserFieldHistory.normalizeDate(r.getStartDate()).compareTo(now) > 0) {
        logger.debug("Date in future: r=" + r);
        addErrorMessage(getMessages().getMessage("date-in-future"));
        return;
      }
      // Validate that no dates overlap. compareTo == 0 handles no difference in
      // date. compareTo < 0 handles start dates out of order.
      if (UserFieldHistory.normalizeDate(r.getStartDate()).compareTo(
          UserFieldHistory.normalizeDate(r0.getStartDate())) <= 0) {
        logger.debug("Overlapping start dates: r0= " + r0 + ",r=" + r);
        addErrorMessage(format("overlapping-date-ranges", getFieldDisplayName(), formatDate(r.getStartDate())));
        return;
      }
      
      r0 = r;
    }

    // Now we loop through the records, setting the end dates for all EXCEPT the
    // last one
    r0 = records.get(0);

    // Note we compare each record with the previous one, so the first one is
    // not included inside the sublist.
    for (UserFieldHistory r : records.subList(1, records.size())) {
      r0.setEndDate(r.getStartDate());
      r0 = r;
    }

    // Save the history list for the user field
    getUserManager().saveUserFieldHistoryRecords(getUser(), getFieldType(), getFieldRecords());

    // Write application log
    getApplicationLogManager().logInfo(getClass(), "UserDetails.CHANGE_USER",
        new String[] { getUser().getUserName(), getPaperCutVisit().getUserName() });

    addStatusMessage(getMessages().getMessage("save-success"));

    // Only OK leaves the page. Any other non-cancel button stays here after saving.
    if ("OK".equals(selectedButton)) {
      cycle.activate("UserDetails");
    }
  }

  /**
   * The handler returns false when the confirm dialog is declined, which stops the delete link
   * from firing.
   */
  public String getDeleteOnClickJS(UserFieldHistory ufh) {
    String confirmDeleteMsg = format("delete-confirm", 
        getFieldDisplayName(), formatDate(ufh.getStartDate()));
    
    String js = "return confirm('" + confirmDeleteMsg + "');";
    
    return js;
  }
}
