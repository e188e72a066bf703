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
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a reusable component which is capable of listing user field history values. Currently this component is
 * used for the department & office field histories.
 */
public abstract class FieldHistoryList extends BasePaperCutPage implements PageRenderListener {

    protected static final Logger logger = LoggerFactory.getLogger(FieldHistoryList.class);
    /**
     * FastDateFormat instances can be shared between threads, unlike SimpleDateFormat, so one
     * static instance serves every request.
     */
    private static final FastDateFormat FIELD_HISTORY_DATE_FORMAT = FastDateFormat.getInstance("dd MMM yyyy");

    /*
     * -------------------------------------------------------------------------------
     * Service objects
     * -------------------------------------------------------------------------------
     */
    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract UserManager getUserManager();

    /*
     * -------------------------------------------------------------------------------
     * Page state objects that are set on page load
     * -------------------------------------------------------------------------------
     */
    public abstract long getUserId();

    public abstract void setUserId(long userId);

    public abstract UserFieldType getFieldType();

    public abstract void setFieldType(UserFieldType fieldType);

    /*
     * -------------------------------------------------------------------------------
     * Page state objects that are cached after entry
     * -------------------------------------------------------------------------------
     */
    public abstract User getUser();

    public abstract void setUser(User user);

    public abstract List<UserFieldHistory> getFieldRecords();

    public abstract void setFieldRecords(List<UserFieldHistory> fieldHistoryRecords);

    /*
     * -------------------------------------------------------------------------------
     * Page conversation state
     * -------------------------------------------------------------------------------
     */
    public abstract String getSelectedButton();

    /*
     * -------------------------------------------------------------------------------
     * Helper methods
     * -------------------------------------------------------------------------------
     */
    public String getUserDisplayCreatedDate() {
        // The creation date is normalized the same way as in formSubmit, so the date shown matches
        // the one used to reject earlier start dates.
        return FIELD_HISTORY_DATE_FORMAT.format(UserFieldHistory.normalizeDate(this.getUser().getCreatedDate()));
    }

    public String getFieldWasOnDate() {
        return getMessages().format("on-date-was", getUserDisplayCreatedDate(), getFieldDisplayName());
    }

    public String getFieldWasChangedToText() {
        return getMessages().format("was-changed-to", getFieldDisplayName());
    }

    public String getUserDisplayName() {
        User u = this.getUser();

        if (StringUtils.isNotBlank(u.getFullName())) {
            return u.getFullName() + " (" + u.getUserName() + ")";
        }

        return u.getUserName();
    }

    /*
     * -------------------------------------------------------------------------------
     * Get numerous messages depending on the active field type
     * -------------------------------------------------------------------------------
     */
    public String getFieldDisplayName() {
        UserFieldType fieldType = getFieldType();

        if (fieldType == UserFieldType.DEPARTMENT) {
            return getMessages().getMessage("department");
        }

        if (fieldType == UserFieldType.OFFICE) {
            return getMessages().getMessage("office");
        }

        // Any other field type, including null, falls back to this literal instead of a message.
        return "UNKNOWN";
    }

    public String getFieldDisplayHeading() {
        UserFieldType fieldType = getFieldType();

        if (fieldType == UserFieldType.DEPARTMENT) {
            return getMessages().getMessage("department-heading");
        }

        if (fieldType == UserFieldType.OFFICE) {
            return getMessages().getMessage("office-heading");
        }

        return "UNKNOWN";
    }

    @Override
    public String getPageTitle() {
        return getMessages().format("title-skeleton", getFieldDisplayHeading(), this.getUser().getUserName());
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
     * Returns true only if at least one record holds a real value. Blank values and the
     * 'empty-field' placeholder put in by reloadCachedObjects do not count. An empty list gives
     * false.
     */
    public boolean isPopulated() {
        String emptyField = this.getEmptyFieldString();

        for (UserFieldHistory r : getFieldRecords()) {
            if (StringUtils.isNotBlank(r.getFieldValue())
                    && !StringUtils.equals(r.getFieldValue(), emptyField)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return TRUE if allowed to edit users attributes.
     */
    private boolean canEdit() {
        return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditUsers);
    }

    /*
     * -------------------------------------------------------------------------------
     * Activate this page and load all required state objects
     * -------------------------------------------------------------------------------
     */
    public void selectUserIdAndFieldTypeThenActivate(long userId, UserFieldType fieldType) {

        // Both values must be set before activation, because pageBeginRender reloads the user and
        // records from them.
        setUserId(userId);
        setFieldType(fieldType);

        getRequestCycle().activate(this);
    }

    /**
     * Rebuilds the user and record list from the database. If the user no longer exists, it queues
     * an error, redirects to UserList and leaves the cached user and records unchanged.
     */
    private void reloadCachedObjects() {
        long userId = getUserId();
        UserFieldType fieldType = getFieldType();

        logger.debug("Load user field history from DB: userId={},fieldType={}", userId, fieldType);

        User u = getUserManager().getUserById(userId);

        if (u == null) {
            addErrorMessage(
                    getMessages().format("user-not-exists", String.valueOf(userId))
            );
            WebUtils.redirectToPage(getRequestCycle(), "UserList");
            return;
        }

        setUser(u);

        List<UserFieldHistory> records = getUserManager().getUserFieldHistoryRecords(u, fieldType);

        // Translate any blank field values with the 'empty-field' message for display purposes only.
        final String emptyFieldString = getEmptyFieldString();
        // This changes the fetched objects in place. formSubmit turns the placeholder back into ""
        // before saving.
        records.stream()
                .filter(r -> StringUtils.isBlank(r.getFieldValue()))
                .forEachOrdered(r -> r.setFieldValue(emptyFieldString));
        setFieldRecords(records);

        if (logger.isDebugEnabled()) {
            logger.debug("Reloading user field history {} records for user={}", records.size(), u);

            for (UserFieldHistory r : records) {
                logger.debug(" {}", r);
            }
        }
    }

    /*
     * -------------------------------------------------------------------------------
     * Event listener methods
     * -------------------------------------------------------------------------------
     */
    @Override
    public void pageBeginRender(PageEvent event) {
        if (logger.isDebugEnabled()) {
            long id = getUserId();
            UserFieldType fieldType = getFieldType();

            logger.debug("pageBeginRender: rewinding={},id={},fieldType={}",
                    event.getRequestCycle().isRewinding(), id, fieldType);
        }

        // During a rewind, the cached records are kept so the submitted form values bind onto
        // them. On a plain render, they are reloaded only when no error is pending, so a rejected
        // submit still shows the values the user entered.
        if ((getUser() == null) || (getFieldRecords() == null)) {
            /*
             * The user context has been lost so class level state objects need to be reloaded from the DB.
             */
            reloadCachedObjects();
        } else if (!event.getRequestCycle().isRewinding() && getErrorMessages().isEmpty()) {
            /*
             * Reload collections if there is no pending error message.
             */
            reloadCachedObjects();
        }
    }

    /**
     * Removes a history record.
     *
     * @param cycle The application's request cycle
     */
    public void deleteRecord(IRequestCycle cycle) {

        /*
         * Reject changes if editing is locked
         */
        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        logger.debug("serviceParameters={}", cycle.getServiceParameters());

        // The first service parameter must be a String made of a 6-character prefix followed by a
        // numeric id. A shorter string throws StringIndexOutOfBoundsException.
        String arg0 = (String) cycle.getServiceParameters()[0];
        logger.debug("arg0={}", arg0);

        // Strip the 6-character prefix of the parameter and extract the 'real' record Id
        String numberPart = arg0.substring(6);
        // A non-numeric remainder throws NumberFormatException.
        long id = Long.parseLong(numberPart);

        logger.debug("deleteRecord; id={}", id);

        // The deletion is limited to the current user and field type, not just the record id.
        getUserManager().deleteUserFieldHistoryRecord(getUser(), getFieldType(), id);

        getApplicationLogManager().logInfo(this.getClass(), "FieldHistoryList.deleted-change",
                new String[]{getPaperCutVisit().getUserName(), getFieldDisplayName(), getUser().getUserName()});

        addStatusMessage(getMessage("delete-success"));
    }

    /**
     * Persist changes when user presses the save button.
     *
     * @param cycle The Tapestry framework IRequestCycle
     */
    public void formSubmit(IRequestCycle cycle) {
        logger.debug("formSubmit: ,userId={},fieldType={}", getUserId(), getFieldType());

        String selectedButton = getSelectedButton();

        // Cancel is checked before the access right, so users without edit rights can still leave
        // the page.
        if ("CANCEL".equals(selectedButton)) {
            // Implementation of CANCEL button
            cycle.activate("UserDetails");
            return;
        }

        /*
         * Reject changes if editing is locked
         */
        if (!canEdit()) {
            addWarningMessage(ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        /*
         * Get populated value object
         */
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        // Validation errors stop processing before any record is changed.
        if (delegate.getHasErrors()) {
            logger.error("ValidationDelegate error: {}", delegate.getFirstError().toString());
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        /*
         * Validate all dates
         */
        Date now = UserFieldHistory.normalizeDate(Calendar.getInstance().getTime());
        User u = getUser();
        List<UserFieldHistory> records = getFieldRecords();

        Date creationDate = UserFieldHistory.normalizeDate(u.getCreatedDate());

        /*
         * Trim whitespace
         */
        for (UserFieldHistory r : records) {
            // Trimming comes first, so a whitespace-only value becomes "" and a padded placeholder
            // still matches in the next step.
            r.setFieldValue(StringUtils.trimToEmpty(r.getFieldValue()));
        }

        /*
         * Convert the 'empty-field' string so that we avoid storing the 'empty-field' message in the user-field-history
         * blob
         */
        String emptyField = this.getEmptyFieldString();
        records.stream()
                .filter(r -> StringUtils.equals(r.getFieldValue(), emptyField))
                .forEachOrdered(r -> r.setFieldValue(""));

        // A start date equal to the user creation date is allowed, so only earlier dates are rejected.
        UserFieldHistory r0 = records.getFirst();
        for (UserFieldHistory r : records.subList(1, records.size())) {
            if (UserFieldHistory.normalizeDate(r.getStartDate()).compareTo(creationDate) < 0) {
                logger.debug("Date before user created: r={}", r);
                addErrorMessage(getMessages().format("date-before-creation",
                        u.getUserName(), formatDate(creationDate))
                );
                return;
            }

            if (UserFieldHistory.normalizeDate(r.getStartDate()).compareTo(now) > 0) {
                logger.debug("Date in future: r={}", r);
                addErrorMessage(getMessages().getMessage("date-in-future"));
                return;
            }

            // Ensure that all start dates are increasing.
            if (r.getStartDate().compareTo(r0.getStartDate()) <= 0) {
                logger.debug("Overlapping start dates: r0= {},r={}", r0, r);
                addErrorMessage(format("overlapping-date-ranges",
                        getFieldDisplayName(), formatDate(r.getStartDate())));
                return;
            }

            // Each record is compared only with the one before it.
            r0 = r;
        }

        /*
         * Adjust end-dates to match the start date of the following record.
         */
        r0 = records.getFirst();
        // Each record's end date becomes the next record's start date, and the last record's end
        // date is left as it is. For example, starts of 1 Jan, 1 Mar and 1 Jun give end dates of 1
        // Mar and 1 Jun for the first two records.
        for (UserFieldHistory r : records.subList(1, records.size())) {
            r0.setEndDate(r.getStartDate());
            r0 = r;
        }

        /*
         * Save.
         */
        getUserManager().saveUserFieldHistoryRecords(getUser(), getFieldType(), getFieldRecords());

        /*
         * Attributes saved, log change.
         */
        getApplicationLogManager().logInfo(this.getClass(), "UserDetails.CHANGE_USER", new String[]{getUser().getUserName(), getPaperCutVisit().getUserName()});
        addStatusMessage(getMessages().getMessage("save-success"));

        // Any other button keeps the user on this page, which reloads from the database on the
        // next render because no error is pending.
        if ("OK".equals(selectedButton)) {
            cycle.activate("UserDetails");
        }
    }

    /**
     * Javascript to pop up a confirmation message when deleting.
     *
     * @param ufh The history record to be deleted
     * @return The confirmation Javascript as a string
     */
    public String getDeleteOnClickJS(UserFieldHistory ufh) {
        String confirmDeleteMsg = format("delete-confirm",
                getFieldDisplayName(), formatDate(ufh.getStartDate()));

        return "return confirm('" + confirmDeleteMsg + "');";
    }

}
