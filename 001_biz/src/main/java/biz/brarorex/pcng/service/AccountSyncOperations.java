/*
 * Declares bulk account operations (hourly, scheduled, directory, file and upload synchronisation,
 * plus mass edits of shared accounts) together with the result object that the sync methods
 * return. Each explicit sync call receives a TaskStatus and reports its outcome through an
 * AccountSyncResponse, whose counters and message lists are filled in as accounts are processed.
 * isSyncRunning and getCurrentlyRunningTask expose whether an operation is in progress.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.SystemUtils;

/// Various bulk account operations.
public interface AccountSyncOperations {

    /**
     * Constant task identifier; as an interface field it is implicitly public, static and final.
     */
    String BACKGROUND_TASK_ID = "account_op";

    boolean isSyncRunning();

    /**
     * May return null, as the annotation allows, so callers must check before use.
     */
    @Nullable
    TaskStatus getCurrentlyRunningTask();

    AccountSyncResponse performHourlyAccountSync();

    AccountSyncResponse performScheduledAccountSync();

    /**
     * removeMissing exists only on the directory variant; the file-based syncs take no such flag.
     */
    AccountSyncResponse syncAccountsAgainstDirectory(TaskStatus taskStatus, String directoryName, boolean syncUsers, boolean syncGroups, boolean removeMissing);

    AccountSyncResponse syncAccountsAgainstFile(TaskStatus taskStatus, String fileName, boolean syncUsers, boolean syncGroups);

    /**
     * Takes the file contents as a stream as well as a name, unlike syncAccountsAgainstFile, which
     * receives only the name.
     */
    AccountSyncResponse syncAccountsAgainstUploadFile(TaskStatus taskStatus, InputStream inputStream, String fileName, boolean syncUsers, boolean syncGroups);

    /**
     * enabled and allowNegativeAccessBalance are boxed Booleans and so can carry null, unlike the
     * primitive flags; the outcome is a plain boolean rather than an AccountSyncResponse.
     */
    boolean bulkOperations(TaskStatus taskStatus,
                           SharedAccountFilter accountFilter,
                           String accountName,
                           boolean createPublic,
                           boolean removePublic, double balance,
                           AccountTransactionType transactionType,
                           String description,
                           Boolean enabled,
                           DisableUntilPeriodEnum accountDisabledUntilOption,
                           AccountInvoiceOption accountInvoiceOption,
                           AccountCommentOption accountCommentOption,
                           Boolean allowNegativeAccessBalance,
                           int schedulePeriodCount,
                           SchedulePeriodEnum schedulePeriod,
                           String scheduleDescription,
                           double creditLimit,
                           double minimumBalance,
                           List<Group> addGroups,
                           List<Group> removeGroups,
                           List<User> addUsers,
                           List<User> removeUsers, boolean markAllAccounts);

    /**
     * Mutable tally of one sync run: three counters that start at zero and can be set outright or
     * incremented by one, plus three message lists.
     */
    class AccountSyncResponse {

        private int _created = 0;
        private int _updated = 0;
        private int _deleted = 0;

        /**
         * The lists are final and created eagerly, so getters never return null; adders append in
         * call order and keep duplicates.
         */
        private final List<String> _warningMessages = new ArrayList<String>();
        private final List<String> _errorMessages = new ArrayList<String>();
        private final List<String> _statusMessages = new ArrayList<String>();

        public int getCreated() {
            return _created;
        }

        public void setCreated(int created) {
            _created = created;
        }

        public int getUpdated() {
            return _updated;
        }

        public void setUpdated(int updated) {
            _updated = updated;
        }

        public int getDeleted() {
            return _deleted;
        }

        public void incrementCreated() {
            _created++;
        }

        public void incrementUpdated() {
            _updated++;
        }

        public void incrementDeleted() {
            _deleted++;
        }

        public void setDeleted(int deleted) {
            _deleted = deleted;
        }

        public void addWarningMessage(String warningMessage) {
            _warningMessages.add(warningMessage);
        }

        public void addErrorMessage(String errorMessage) {
            _errorMessages.add(errorMessage);
        }

        public void addStatusMessage(String statusMessage) {
            _statusMessages.add(statusMessage);
        }

        /**
         * Returns the live internal list, so changes a caller makes to it appear in this response
         * and in toString.
         */
        public List<String> getWarningMessages() {
            return _warningMessages;
        }

        public List<String> getErrorMessages() {
            return _errorMessages;
        }

        public List<String> getStatusMessages() {
            return _statusMessages;
        }

        /**
         * True if any counter is positive; messages alone, e.g. one warning with all counts at
         * zero, still give false.
         */
        public boolean changesWereMade() {
            return getCreated() > 0 || getUpdated() > 0 || getDeleted() > 0;
        }

        @Override
        public String toString() {

            // status messages are not included here

            final String ls = SystemUtils.LINE_SEPARATOR;

            // Example: created 2, updated 0, deleted 1 with one warning gives "Created: 2,
            // Updated: 0, Deleted: 1." followed by a new line "Warning: …".
            final StringBuilder sb = new StringBuilder();
            sb.append("Created: ").append(getCreated()).append(", ");
            sb.append("Updated: ").append(getUpdated()).append(", ");
            sb.append("Deleted: ").append(getDeleted()).append(".");

            // All warnings come before all errors, each on its own line with its prefix.
            for (final String s : getWarningMessages()) {
                sb.append(ls).append("Warning: ").append(s);
            }

            for (final String s : getErrorMessages()) {
                sb.append(ls).append("Error: ").append(s);
            }

            return sb.toString();
        }

    }
}
