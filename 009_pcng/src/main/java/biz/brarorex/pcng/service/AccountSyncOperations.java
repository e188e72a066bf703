/*
 * Declares the account synchronisation service: it syncs accounts against a named directory, a
 * named file or an uploaded stream, runs scheduled and hourly syncs, reports whether a sync is
 * running, and applies bulk edits to shared accounts that match a filter. Each sync method returns
 * an AccountSyncResponse, which counts the created, updated and deleted accounts and gathers
 * warning, error and status messages. Callers such as a status page can read the task progress
 * through getCurrentlyRunningTask and isSyncRunning while a sync is running.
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

import org.apache.commons.lang.SystemUtils;

public interface AccountSyncOperations {

    /**
     * As an interface field this is implicitly public, static and final, so every implementation
     * and caller shares this one identifier string.
     */
    static final String BACKGROUND_TASK_ID = "account_op";

    /**
     * Syncs the accounts against the directory.
     *
     * @param taskStatus
     * @param dirName
     * @param create
     * @param update
     * @param delete
     */
    public AccountSyncResponse syncAccountsAgainstDirectory(final TaskStatus taskStatus, final String dirName, final boolean create, final boolean update, final boolean delete);

    /**
     * Syncs the accounts against a file.
     *
     * @param taskStatus
     * @param fileName
     * @param create
     * @param update
     */
    public AccountSyncResponse syncAccountsAgainstFile(final TaskStatus taskStatus, final String fileName, final boolean create, final boolean update);

    /**
     * Syncs the accounts against the passed in stream.
     *
     * @param taskStatus
     * @param inputStream
     * @param inputFormat
     * @param create
     * @param update
     */
    public AccountSyncResponse syncAccountsAgainstUploadFile(final TaskStatus taskStatus, final InputStream inputStream, final String inputFormat, final boolean create, final boolean update);

    // -------------------------------------------------------------------------
    // AUTOMATIC SYNC
    // -------------------------------------------------------------------------

    /**
     * Performs the scheduled account sync using the configuration.
     */
    public AccountSyncResponse performScheduledAccountSync();

    /**
     * Performs the hourly account sync.
     */
    public AccountSyncResponse performHourlyAccountSync();

    /**
     * Get the current status of synchronization.
     *
     * @return true if sync is running, otherwise false.
     */
    public boolean isSyncRunning();

    /**
     * Get the status of the current background task.
     *
     * @return task status of the currently running task.
     */
    public TaskStatus getCurrentlyRunningTask();

    /**
     * A mutable result holder. It is built empty, filled by the sync code as it goes, and then
     * read by the caller; the counters start at zero and the message lists start empty.
     */
    static public class AccountSyncResponse {
        private int _created = 0;
        private int _updated = 0;
        private int _deleted = 0;
        /**
         * These lists are created once per response and are never replaced, so the add methods and
         * the getters always work on the same list instances.
         */
        private List<String> _warningMessages = new ArrayList<String>();
        private List<String> _errorMessages = new ArrayList<String>();
        private List<String> _statusMessages = new ArrayList<String>();

        public int getCreated() {
            return _created;
        }

        /**
         * The set methods overwrite a count outright, while the increment methods add one at a
         * time, so code that mixes the two must set the value before incrementing.
         */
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

        /**
         * A plain int increment with no bound check, so going past Integer.MAX_VALUE wraps the
         * value to a negative number.
         */
        public void incrementCreated() {
            _created ++;
        }

        public void incrementUpdated() {
            _updated ++;
        }

        public void incrementDeleted() {
            _deleted ++;
        }

        public void setDeleted(int deleted) {
            _deleted = deleted;
        }

        public void addWarningMessage(String message) {
            _warningMessages.add(message);
        }

        public void addErrorMessage(String message) {
            _errorMessages.add(message);
        }

        public void addStatusMessage(String message) {
            _statusMessages.add(message);
        }

        /**
         * Returns the live list rather than a copy, so anything the caller adds to or removes from
         * it also changes this response and its toString output.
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
         * Returns true as soon as any one counter is positive. For example, created 0, updated 2
         * and deleted 0 returns true at the second check, while all zeros returns false; a zero or
         * negative count set through a setter counts as no change.
         */
        public boolean changesWereMade() {
            if (getCreated() > 0)
                return true;
            if (getUpdated() > 0)
                return true;
            if (getDeleted() > 0)
                return true;
            return false;
        }

        @Override
        public String toString() {
            // Uses the line separator of the running operating system, so the text contains CRLF
            // line breaks on Windows and LF elsewhere.
            String ls = SystemUtils.LINE_SEPARATOR;
            StringBuilder sb = new StringBuilder();
            // For example, created 3, updated 1, deleted 0 and one warning "w" give "Created: 3,
            // Updated: 1, Deleted: 0." followed by a new line with "Warning: w".
            sb.append("Created: " + getCreated() + ", ");
            sb.append("Updated: " + getUpdated() + ", ");
            sb.append("Deleted: " + getDeleted() + ".");
            // Warnings are written before errors, and status messages are left out of this text
            // altogether, so a caller that needs them must read getStatusMessages.
            for (String warning: this.getWarningMessages()) {
                sb.append(ls + "Warning: " + warning);
            }
            for (String error: this.getErrorMessages()) {
                sb.append(ls + "Error: " + error);
            }
            return sb.toString();
        }


    }

    /**
     * Performs bulk operations on the shared accounts matching the filter.
     */
    public boolean bulkOperations(final TaskStatus taskStatus,
    		                      final SharedAccountFilter filter, final String accountParentName,
    		                      final boolean includeSubAccounts, final boolean shouldOrderBeToTopOfTable, final double overdraftAmount, final AccountTransactionType overdraftChangeType, final String overdraftNote,
    		                      final Boolean enableStatus, final DisableUntilPeriodEnum disableStatusPeriod,
    		                      final AccountInvoiceOption invoiceOption, final AccountCommentOption commentOption,
    		                      final Boolean restrictedStatus, final int schedulePeriodCount, final SchedulePeriodEnum schedulePeriod, final String resetPin,  final double creditLimit, final double layOver,
    		                      final List<Group> addGroups, final List<Group> removeGroups,
                                  final List<User> addOwners, final List<User> removeOwners,
                                  final boolean shouldRemoveNonMatching
    		                      );


}
