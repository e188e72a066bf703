/*
 * Drives the held-print-job list on a release station page, in either the administrator view or
 * the end-user view, and turns clicks on it into release, cancel, redirect and filter actions. The
 * abstract accessors hold the page's state: filter values, jobs waiting for a target queue,
 * candidate queues, and an override account with its comment. pageBeginRender prepares the
 * override account choices and restores saved filters. The table model and the bulk actions then
 * read jobs through getMatchingJobs. A job on a virtual queue is released in two steps: it is
 * first parked in jobsForRedirect with sorted candidate queues, and selectRedirectQueue or
 * cancelRedirectSelection later ends that step.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.statistics.ReleaseStationStatsCollector;
import biz.brarorex.pcng.util.StringUtils;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.models.AccountSelectionModel;
import biz.brarorex.pcng.web.pages.LogoutRedirector;
import biz.brarorex.pcng.web.pages.PrinterDetails;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PageRenderListener so that pageBeginRender runs before each render. That method
 * builds the override account model and reloads the persisted job filter.
 */
public abstract class ReleaseStationJobs extends BaseComponent implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(ReleaseStationJobs.class);

    /**
     * Chosen by getStatusIconAsset(PrinterStatusEnum): a status whose isErrorCode is true gets the
     * error icon, and every other status gets the normal one.
     */
    private static final String PRINTER_STATUS_ICON_ASSET_NORMAL = "printer";
    private static final String PRINTER_STATUS_ICON_ASSET_ERROR = "printer_error";

    // Filter settings stored as JSON in the user's attributes
    private static class JobFilter {
        /**
         * The fields are public so Jackson's ObjectMapper can write and read them without
         * accessors. applyFilters stores an instance as JSON in the user attribute
         * release.jobs-pending-filter, and pageBeginRender reads it back.
         */
        public String username;
        public String workstation;
        public String docName;
        /**
         * Starts as an empty set so applyFilters can add IDs directly. Stored JSON that lacks this
         * key deserializes with the empty set kept.
         */
        public Set<Long> selectedPrinterIds = new HashSet<Long>();
    }

    public abstract JobRedirectionManager getJobRedirectionManager();

    public abstract PrinterManager getPrinterManager();

    public abstract ReleaseStationManager getReleaseStationManager();

    public abstract UserManager getUserManager();

    public abstract CreditSourceManager getCreditSourceManager();

    public abstract AccountManager getAccountManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract ReleaseStationStatsCollector getReleaseStationStatsCollector();

    /**
     * Selects the administrator release manager view over the end-user view. Most permission
     * checks, queries and messages below branch on it.
     */
    public abstract boolean isAdminMode();

    /**
     * Read only by submitForm, which compares it case-insensitively with "releaseall" and
     * "cancelall".
     */
    public abstract String getSelectedButton();

    public abstract String getFilterUsername();

    public abstract void setFilterUsername(String filterUsername);

    public abstract String getFilterClientMachine();

    public abstract void setFilterClientMachine(String filterClientMachine);

    public abstract String getFilterDocumentName();

    public abstract void setFilterDocumentName(String clientMachine);

    /**
     * Null until pageBeginRender installs an empty list on a non-rewind cycle, so clearFilters and
     * applyFilters check for null before iterating.
     */
    @Nullable
    public abstract List<SelectablePrinterList.SelectablePrinter> getFilterPrinters();

    public abstract void setFilterPrinters(List<SelectablePrinterList.SelectablePrinter> filterPrinters);

    /**
     * Printer IDs picked in the filter. Null or empty means no printer restriction in both
     * getForPrinterFilter and isFilterApplied.
     */
    @Nullable
    public abstract Set<Long> getFilterSelectedPrinterIds();

    public abstract void setFilterSelectedPrinterIds(Set<Long> filterPrinters);

    /**
     * Jobs waiting for the user to pick a target queue. A non-null, non-empty list means the queue
     * selection step is active, as isSelectingQueueForRedirect reports.
     */
    @Nullable
    public abstract List<HeldPrintEvent> getJobsForRedirect();

    public abstract void setJobsForRedirect(@Nullable List<HeldPrintEvent> jobsForRedirect);

    /**
     * Candidate queues offered for redirection, ordered by sortPotentialReleaseQueues before being
     * stored.
     */
    public abstract List<Printer> getPotentialReleaseQueues();

    public abstract void setPotentialReleaseQueues(@Nullable List<Printer> potentialReleaseQueues);

    /**
     * Shared account to charge in place of the job's normal charging. shouldOverride treats null
     * or an account ID of -1 as no override.
     */
    @Nullable
    public abstract Account getOverrideAccount();

    public abstract void setOverrideAccount(@Nullable Account overrideAccount);

    public abstract String getOverrideComment();

    public abstract void setOverrideComment(@Nullable String overrideComment);

    /**
     * Event targeted by the override form; doOverride passes it to the private doRelease.
     */
    @Nullable private String _overrideEventId;
    /**
     * Replaced on every pageBeginRender. It holds the user's shared accounts in admin mode, and an
     * empty list otherwise, labelled with the no-override message.
     */
    @Nullable private AccountSelectionModel _overrideAccounts;

    @Nullable
    public String getOverrideEventId() {
        return _overrideEventId;
    }

    public void setOverrideEventId(String overrideEventId) {
        this._overrideEventId = overrideEventId;
    }

    @Nullable
    public AccountSelectionModel getOverrideAccounts() {
        return _overrideAccounts;
    }

    /**
     * A single instance per component. It caches the row count between getRowCount and the next
     * getCurrentPageRows call.
     */
    private final IBasicTableModel _tableModel = new ReleaseStationJobsTableModel();

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * The user column is added only when jobs of other users can appear, meaning admin mode or
     * release-any permission. For example, a plain user gets
     * "!icon,date,printer,document,client,pages,cost,!action".
     */
    public String getDisplayColumnDefinition() {
        final StringBuilder cols = new StringBuilder(100);
        cols.append("!icon,date,printer,");
        if (isAdminMode() || isUserCanReleaseAny()) {
            cols.append("user,");
        }
        cols.append("document,client,pages,cost,!action");
        return cols.toString();
    }

    /**
     * The approval and account-selection messages take precedence over the action's own status.
     * Otherwise the message key is "Status." followed by the action name, so each action needs
     * such a key.
     */
    public String getStatusText(final HeldPrintEvent event) {
        if (isApprovalRequired(event)) {
            return getMessages().getMessage("approval-required");
        }
        if (requiresAccountSelection(event)) {
            return getMessages().getMessage("account-selection-required");
        }
        final PrintEventActionEnum action = event.getAction();
        return getMessages().getMessage("Status." + action.getName());
    }

    /**
     * The asset name is the action name lower-cased with Locale.US, so the result does not depend
     * on the server's default locale. Approval-required jobs override it with their own icon.
     */
    public IAsset getStatusIconAsset(final HeldPrintEvent event) {
        if (isApprovalRequired(event)) {
            return getAsset("approval_required");
        }
        final PrintEventActionEnum action = event.getAction();
        return getAsset(action.getName().toLowerCase(Locale.US));
    }

    public IAsset getStatusIconAsset(final PrinterStatusEnum status) {
        String assetName = PRINTER_STATUS_ICON_ASSET_NORMAL;
        if (status.isErrorCode()) {
            assetName = PRINTER_STATUS_ICON_ASSET_ERROR;
        }
        return getAsset(assetName);
    }

    /**
     * Admins read admin.release-station.can-release-cancel-all, which defaults to true. Users read
     * user.release-station.can-release-all (default true) only when web release is enabled for
     * them; otherwise the answer is false.
     */
    public boolean canReleaseAll() {
        if (isAdminMode()) {
            return getConfigManager().getBoolean("admin.release-station.can-release-cancel-all", true);
        } else {
            if (canReleaseFromUserWebTools()) {
                return getConfigManager().getBoolean("user.release-station.can-release-all", true);
            }
        }
        return false;
    }

    /**
     * In the user branch this reads user.release-station.can-release-all directly, without first
     * requiring the web-release permission that canReleaseAll checks.
     */
    public boolean canCancelAll() {
        if (isAdminMode()) {
            return getConfigManager().getBoolean("admin.release-station.can-release-cancel-all", true);
        } else {
            return getConfigManager().getBoolean("user.release-station.can-release-all", true);
        }
    }

    /**
     * Users without web release permission are refused outright. Otherwise the job must allow
     * release and already have an account assigned, which excludes jobs still awaiting account
     * selection.
     */
    public boolean canRelease(final HeldPrintEvent event) {
        if (!isAdminMode() && !canReleaseFromUserWebTools()) {
            return false;
        }
        return event.isCanRelease() && event.isAccountAssigned();
    }

    /**
     * Admins never see approval required. A user sees it only for jobs in the HOLD action that
     * they cannot release from the web tools, either because web release is off or because the job
     * disallows release.
     */
    public boolean isApprovalRequired(final HeldPrintEvent event) {
        return !isAdminMode() && !(canReleaseFromUserWebTools() && event.isCanRelease()) && event.getAction().equals(PrintEventActionEnum.HOLD);
    }

    public boolean isDeniedJob(final HeldPrintEvent event) {
        return event.isDenied();
    }

    /**
     * Jobs that are not denied yield an empty string. For denied jobs the reason is localized with
     * the page's locale.
     */
    public String getDeniedReasonDescription(final HeldPrintEvent event) {
        if (isDeniedJob(event)) {
            return event.getDeniedReason().getLocalizedName(getLocale());
        }
        return "";
    }

    public boolean canCancel(final HeldPrintEvent event) {
        return event.isCanCancel();
    }

    public String getPrinterDisplayName(final HeldPrintEvent event) {
        return Printer.makeDisplayName(event.getServerName(), event.getPrinterName());
    }

    public String shortenDocNameForDisplay(final String docName) {
        return StringUtils.shortenDocName(docName);
    }

    /**
     * True for HOLD jobs with no account assigned. canRelease rejects these jobs, and
     * getStatusText shows the account-selection message for them.
     */
    public boolean requiresAccountSelection(final HeldPrintEvent event) {
        return !event.isAccountAssigned() && event.getAction() == PrintEventActionEnum.HOLD;
    }

    /**
     * Link listener for releasing one job: the first service parameter is the event ID, and no
     * override account is used.
     */
    public void doRelease(final IRequestCycle cycle) {
        doRelease(cycle, (String) cycle.getServiceParameters()[0], false);
    }

    private void doRelease(final IRequestCycle cycle, final String eventId, final boolean useOverrideAccount) {

        // Cleared in the finally block unless the job was parked for queue selection, so the
        // override account and comment survive until selectRedirectQueue uses them.
        boolean resetOverrideAccount = true;

        try {
            final ReleaseStationManager releaseStationManager = getReleaseStationManager();

            // The lookup passes the current mode. A missing job, or one canRelease rejects, ends
            // the method with no message.
            HeldPrintEvent heldPrintEvent = releaseStationManager.getHeldPrintEvent(eventId, isAdminMode());

            if (heldPrintEvent == null || !canRelease(heldPrintEvent)) {
                return;
            }

            // An empty list means the job is released to its own printer.
            final List<String> requestedTargetQueues = new ArrayList<String>(); //default to empty (use same printer by default).

            Printer printer = getPrinterManager().findPrinter(heldPrintEvent.getServerName(), heldPrintEvent.getPrinterName());

            if (printer == null) {
                return;
            }

            // A virtual queue cannot print directly. If compatible queues exist, the job is parked
            // with them for selectRedirectQueue and nothing is released now; if none exist, an
            // error is shown.
            if (printer.isVirtual()) {

                //select a queue
                final List<Printer> availableQueues =
                        getJobRedirectionManager().getAvailableRedirectPrintersForUser(printer, getPaperCutPage().getPaperCutVisit().getUserName());

                if (availableQueues.isEmpty()) {
                    getPaperCutPage().addErrorMessage(getMessage("error-no-compatible-queues"));
                    return;
                } else {
                    setJobsForRedirect(Collections.singletonList(heldPrintEvent));
                    sortPotentialReleaseQueues(availableQueues);
                    setPotentialReleaseQueues(availableQueues);
                    resetOverrideAccount = false;
                    return;
                }
            }

            // Non-null only for a non-admin with release-any permission. It is then passed to the
            // credit check and the release as that user's name.
            final String overrideChargedUser = getOverrideChargedUser();

            // Credit is checked before anything is logged or released. On failure,
            // checkEnoughToRelease has already added the error message.
            if (!checkEnoughToRelease(useOverrideAccount, eventId, overrideChargedUser)) {
                return;
            }

            logIfAdminRelease(heldPrintEvent, printer);

            ReleaseResponse rr = doRelease(eventId, heldPrintEvent, requestedTargetQueues, overrideChargedUser, useOverrideAccount);

            // For a queue error, the message depends on the status of the Printer found earlier,
            // through getMessageAccordingtoErrorCode.
            if (rr.getErrorType() == ReleaseResponse.ErrorType.QueueInError) {
                final PrinterStatusEnum errorCode = printer.getStatus();
                getPaperCutPage().addErrorMessage(getMessageAccordingtoErrorCode(errorCode));
            }

            // Release statistics count only responses that carry no error type.
            if (rr.getErrorType() == null) {
                increaseWebReleaseStats(rr);
            }

        } finally {
            if (resetOverrideAccount) {
                setOverrideAccount(null);
                setOverrideComment(null);
            }
        }
    }

    /**
     * With an override account, the admin override is logged (current user, job owner, account
     * display name, comment) before releasing against that account with the comment. Otherwise the
     * release uses the optional charged user. Callers pass true only from shouldOverride, which
     * guarantees getOverrideAccount is non-null.
     */
    private ReleaseResponse doRelease(final String eventId, final HeldPrintEvent heldPrintEvent, final List<String> requestedTargetQueues,
                                      @Nullable final String overrideChargedUser, final boolean useOverrideAccount) {
        final ReleaseResponse rr;
        if (useOverrideAccount) {
            getApplicationLogManager().logInfo(this.getClass(), "ReleaseStationJobs.admin-override-job",
                                               new String[]{
                                                       getUsername(),
                                                       heldPrintEvent.getAssociatedUser(),
                                                       getOverrideAccount().getDisplayName(),
                                                       getOverrideComment(),
                                               });

            rr = getReleaseStationManager().releaseHeldPrintEvent(eventId, getOverrideAccount(), requestedTargetQueues, getOverrideComment(), getBlockWebReleaseOnPrinterErrorConfig());
        } else {
            rr = getReleaseStationManager().releaseHeldPrintEvent(eventId, overrideChargedUser, requestedTargetQueues, getBlockWebReleaseOnPrinterErrorConfig());
        }
        return rr;
    }

    /**
     * Six printer states map to specific messages. Any other status, including null, falls back to
     * Error.OTHER, because the checks use == comparisons.
     */
    private String getMessageAccordingtoErrorCode(final PrinterStatusEnum errorCode) {
        if (errorCode == PrinterStatusEnum.PAPER_JAM) {
            return getMessage("Error.PAPER_JAM");
        } else if (errorCode == PrinterStatusEnum.PAPER_OUT) {
            return getMessage("Error.PAPER_OUT");
        } else if (errorCode == PrinterStatusEnum.PAPER_LOW) {
            return getMessage("Error.PAPER_LOW");
        } else if (errorCode == PrinterStatusEnum.OUTPUT_BIN_FULL) {
            return getMessage("Error.OUTPUT_BIN_FULL");
        } else if (errorCode == PrinterStatusEnum.NO_TONER) {
            return getMessage("Error.NO_TONER");
        } else if (errorCode == PrinterStatusEnum.DOOR_OPEN) {
            return getMessage("Error.DOOR_OPEN");
        } else {
            return getMessage("Error.OTHER");
        }
    }

    /**
     * Returns an inline handler that cancels the click unless the user accepts the confirm dialog.
     */
    public String getConfirmCancelAllJS() {
        return "javascript:return confirm('" + getMessages().getMessage("confirm-cancel-all") + "');";
    }

    public String getConfirmReleaseAllJS() {
        return "javascript:return confirm('" + getMessages().getMessage("confirm-release-all") + "');";
    }

    /**
     * A confirmation showing the job cost appears only for non-admins with release-any permission.
     * An empty string means no prompt.
     */
    public String getConfirmReleaseJS(String jobCost) {
        if (isAdminMode()) {
            return "";
        } else {
            if (isUserCanReleaseAny()) {
                return "return confirm('" + format("confirm-release",  jobCost) + "');";
            } else {
                return "";
            }
        }
    }

    /**
     * Re-fetches the job in the current mode and cancels it only if the job allows cancelling.
     * Unknown event IDs are ignored.
     */
    public void doCancel(final IRequestCycle cycle) {
        final String eventId = (String) cycle.getServiceParameters()[0];
        final ReleaseStationManager releaseStationManager = getReleaseStationManager();
        final HeldPrintEvent heldPrintEvent = releaseStationManager.getHeldPrintEvent(eventId, isAdminMode());
        if (heldPrintEvent == null || !canCancel(heldPrintEvent)) {
            return;
        }
        releaseStationManager.cancelHeldPrintEvent(eventId);
    }

    /**
     * Parameters are server name then printer name. A match opens the PrinterDetails page on its
     * summary tab; no match does nothing.
     */
    public void selectPrinter(final IRequestCycle cycle) {
        final Object[] params = cycle.getServiceParameters();
        final String serverName = (String) params[0];
        final String printerName = (String) params[1];
        final Printer p = getPrinterManager().findPrinter(serverName, printerName);
        if (p != null) {
            PrinterDetails page = ((PrinterDetails) cycle.getPage("PrinterDetails"));
            page.editPrinter(p.getId(), PrinterDetails.Tab.SUMMARY);
        }
    }

    /**
     * Second step of virtual-queue release: every job in jobsForRedirect goes to the printer named
     * by the server and printer service parameters.
     */
    public void selectRedirectQueue(final IRequestCycle cycle) {

        final Object[] params = cycle.getServiceParameters();
        final String serverName = (String) params[0];
        final String printerName = (String) params[1];

        // A null list means the session lost its pending jobs. The user is logged out instead of
        // anything being released.
        if (getJobsForRedirect() == null) {
            logger.warn("User session error, logging user out (getJobsForRedirect() was null)");
            ((LogoutRedirector) cycle.getPage("LogoutRedirector")).doLogout(LoginType.User);
            return;
        }

        if (getJobsForRedirect().isEmpty()) {
            if (logger.isDebugEnabled()) logger.debug("called selectRedirectQueue, but no jobs to release!");
            return;
        }

        // A null element is treated like lost session state and also logs the user out, before any
        // printer lookup or release.
        for (HeldPrintEvent heldPrintEvent : getJobsForRedirect()) {
            if (heldPrintEvent == null) {
                logger.warn("User session error, logging user out (getJobsForRedirect() was empty)");
                ((LogoutRedirector) cycle.getPage("LogoutRedirector")).doLogout(LoginType.User);
                return;
            }
        }

        final Printer printer = getPrinterManager().findPrinter(serverName, printerName);
        if (printer == null) {
            getPaperCutPage().addErrorMessage(getMessage("error-no-compatible-queues"));
            return;
        }
        // The chosen printer is passed by display name as the only requested target queue.
        List<String> requestedTargetQueues = Collections.singletonList(printer.getDisplayName());

        String overrideChargedUser = getOverrideChargedUser();
        // Computed before the release so the same override decision applies to the credit check,
        // the logging and the release call.
        final boolean useOverrideAccount = shouldOverride();
        final Account overrideAccount = getOverrideAccount();

        // A single job goes through checkEnoughToRelease, which honours the override account.
        // Several jobs are checked together against the charged user only, whatever the override
        // account is.
        if (getJobsForRedirect().size() == 1) {
            final String eventId = getJobsForRedirect().getFirst().getEventID();
            if (!checkEnoughToRelease(useOverrideAccount, eventId, overrideChargedUser)) {
                return;
            }
        } else {
            if (!getReleaseStationManager().hasEnoughCreditToRelease(getEventIds(getJobsForRedirect()), overrideChargedUser)) {
                if (isAdminMode()) {
                    getPaperCutPage().addErrorMessage(getMessage("user-insufficient-balance-to-release"));
                } else {
                    getPaperCutPage().addErrorMessage(getMessage("insufficient-balance-to-release"));
                }
                return;
            }
        }

        // Every job is logged, the admin release and the optional override, before the one batch
        // release call for all of them.
        for (HeldPrintEvent heldPrintEvent : getJobsForRedirect()) {
            logIfAdminRelease(heldPrintEvent, printer);
            if (useOverrideAccount) {
                getApplicationLogManager().logInfo(this.getClass(), "ReleaseStationJobs.admin-override-job",
                                                   new String[]{
                                                           getUsername(),
                                                           heldPrintEvent.getAssociatedUser(),
                                                           overrideAccount.getDisplayName(),
                                                           getOverrideComment(),
                                                   });
            }
        }

        final ReleaseResponse rr;

        if (useOverrideAccount) {
            rr = getReleaseStationManager().releaseHeldPrintEvents(getEventIds(getJobsForRedirect()), requestedTargetQueues, overrideAccount, getOverrideComment(), getBlockWebReleaseOnPrinterErrorConfig());
        } else {
            rr = getReleaseStationManager().releaseHeldPrintEvents(getEventIds(getJobsForRedirect()), overrideChargedUser, requestedTargetQueues, false, getBlockWebReleaseOnPrinterErrorConfig());
        }

        // QueueInError and FilterRestriction show errors; any other result reports the released
        // count. NoPotentialRedirectQueues falls into the count branch and also adds a warning.
        if (rr.getErrorType() == ReleaseResponse.ErrorType.QueueInError) {
            getPaperCutPage().addErrorMessage(getMessage("selected-printers-in-error"));
        } else if (rr.getErrorType() == ReleaseResponse.ErrorType.FilterRestriction) {
            getPaperCutPage().addErrorMessage(getMessage("error-filter-restriction"));
        } else {
            getPaperCutPage().addStatusMessage(getMessages().format("released-jobs", rr.getJobsReleased()));
        }

        if (rr.getErrorType() == ReleaseResponse.ErrorType.NoPotentialRedirectQueues) {
            getPaperCutPage().addWarningMessage(getMessage("selected-printer-incompatible"));
        }

        // Ends the selection step whatever the outcome, because isSelectingQueueForRedirect only
        // looks at jobsForRedirect.
        setJobsForRedirect(null);
        setOverrideAccount(null);
        setOverrideComment(null);
    }

    /**
     * Empties every filter field and the selected printer IDs, and untick the listed printers. It
     * then removes the persisted filter by storing null, unless the login has no User record.
     */
    public void clearFilters(final IRequestCycle cycle) {
        setFilterUsername("");
        setFilterDocumentName("");
        setFilterClientMachine("");
        final Set<Long> selectedIds = getFilterSelectedPrinterIds();
        if (selectedIds != null) {
            selectedIds.clear();
        }
        if (getFilterPrinters() != null) {
            for (SelectablePrinterList.SelectablePrinter p : getFilterPrinters()) {
                p.setSelected(false);
            }
        }

        final User user = getUser();
        if (user != null) {
            user.getAttributes().setLongString("release.jobs-pending-filter", null, 255);
        }
    }

    /**
     * Collects the text filters and the ticked printer IDs, applies the ID set, then saves the
     * filter as JSON so pageBeginRender can restore it later. A serialization failure is logged
     * and shown, but the in-memory filter stays applied.
     */
    public void applyFilters(final IRequestCycle cycle) {
        JobFilter filter = new JobFilter();
        filter.username = getFilterUsername();
        filter.workstation = getFilterClientMachine();
        filter.docName = getFilterDocumentName();
        if (getFilterPrinters() != null) {
            for (SelectablePrinterList.SelectablePrinter printer : getFilterPrinters()) {
                if (printer.isSelected()) {
                    filter.selectedPrinterIds.add(printer.getId());
                }
            }
        }
        // Set before saving, so the printer filter takes effect for this request even if saving
        // fails.
        setFilterSelectedPrinterIds(filter.selectedPrinterIds);

        ObjectMapper mapper = new ObjectMapper();
        try {
            String filterStr = mapper.writeValueAsString(filter);
            final User user = getUser();
            if (user != null) {
                user.getAttributes().setLongString("release.jobs-pending-filter", filterStr, 255);
            }
        } catch (IOException e) {
            logger.error("Failed to set filter", e);
            getPaperCutPage().addErrorMessage(getMessage("filter-error"));
        }
    }

    /**
     * Callers treat a null result as having no persisted filter and no shared accounts.
     */
    @Nullable
    private User getUser() {
        final String username = getUsername();

        // super/master admin is not a user, so don't attempt to load this info for this admin

        if (username.equals(ServerConfig.getInstance().getAdminUserName())) {
            return null;
        }
        return getUserManager().getUser(username);
    }

    /**
     * The current login name, read from the page's Visit. getUser compares it with the server
     * admin name.
     */
    public String getUsername() {
        final Visit visit = (Visit) getPage().getVisit();
        return visit.getUserName();
    }

    /**
     * A text field counts only if it is not blank (null, empty or whitespace). An empty or null
     * printer ID set does not count.
     */
    public boolean isFilterApplied() {
        if (org.apache.commons.lang.StringUtils.isNotBlank(getFilterUsername())) {
            return true;
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(getFilterDocumentName())) {
            return true;
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(getFilterClientMachine())) {
            return true;
        }
        final Set<Long> selectedPrinterIds = getFilterSelectedPrinterIds();
        if (selectedPrinterIds != null && !selectedPrinterIds.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean isShowBalanceInfo() {
        return getConfigManager().getBoolean("user.balance-info.enable");
    }

    /**
     * Dispatches the form's bulk buttons; any other button value does nothing.
     */
    public void submitForm(final IRequestCycle cycle) {
        if ("releaseall".equalsIgnoreCase(getSelectedButton())) {
            releaseAll();
        } else if ("cancelall".equalsIgnoreCase(getSelectedButton())) {
            cancelAll();
        }
    }

    /**
     * Leaves the queue selection step and drops the override account and comment, so no later
     * release reuses them.
     */
    public void cancelRedirectSelection(final IRequestCycle cycle) {
        setJobsForRedirect(null);
        setPotentialReleaseQueues(null);
        setOverrideAccount(null);
        setOverrideComment(null);
    }

    /**
     * Runs a fresh unsorted query on each call and counts only releasable jobs.
     * getJobsToReleaseCostFormatted sums the same set.
     */
    public int getNumberOfjobsToRelease() {
        int numberOfJobs = 0;
        for (HeldPrintEvent job : getMatchingJobs(null, false)) {
            if (job.isCanRelease()) {
                numberOfJobs++;
            }
        }
        return numberOfJobs;
    }

    /**
     * Costs are summed as doubles and formatted once; for example, 0.10 plus 0.25 gives 0.35
     * before formatBalance.
     */
    public String getJobsToReleaseCostFormatted() {
        double totalCost = 0.0;
        for (HeldPrintEvent job : getMatchingJobs(null, false)) {
            if (job.isCanRelease()) {
                totalCost = totalCost + job.getCost();
            }
        }
        return formatBalance(totalCost);
    }

    /**
     * Releases every releasable matching job. One credit check covers them all first.
     * Regular-queue jobs then go in one batch to their own printers, and virtual-queue jobs go
     * through releaseAllVirtualQueueJobs.
     */
    public void releaseAll() {

        if (!canReleaseAll()) {
            return;
        }

        final List<HeldPrintEvent> jobsToRelease = new ArrayList<HeldPrintEvent>();

        for (HeldPrintEvent job : getMatchingJobs(null, false)) {
            if (job.isCanRelease()) {
                jobsToRelease.add(job);
            }
        }

        if (!getReleaseStationManager().hasEnoughCreditToRelease(getEventIds(jobsToRelease), getOverrideChargedUser())) {
            if (isAdminMode()) {
                getPaperCutPage().addErrorMessage(getMessage("user-insufficient-balance-to-release"));
            } else {
                getPaperCutPage().addErrorMessage(getMessage("insufficient-balance-to-release"));
            }
        } else {
            List<HeldPrintEvent> jobsInVirtualQueues = getEventsInVirtualQueues(jobsToRelease);
            List<HeldPrintEvent> jobsInRegularQueues = new ArrayList<HeldPrintEvent>(jobsToRelease);
            // Removes the virtual-queue jobs from the copy, leaving only jobs that can go to their
            // own printers.
            jobsInRegularQueues.removeAll(jobsInVirtualQueues);

            // A null target list means each job prints on its own queue.
            ReleaseResponse rr = getReleaseStationManager().releaseHeldPrintEvents(getEventIds(jobsInRegularQueues), getOverrideChargedUser(), null, false, getBlockWebReleaseOnPrinterErrorConfig());
            if (rr.getJobsReleased() > 0) {
                getPaperCutPage().addStatusMessage(getMessages().format("released-jobs", rr.getJobsReleased()));
            }

            ReleaseResponse vrr;
            if (!jobsInVirtualQueues.isEmpty()) {
                vrr = releaseAllVirtualQueueJobs(jobsInVirtualQueues);
            } else {
                // An empty, error-free response lets the message and statistics logic below run
                // the same way when there are no virtual jobs. Its zero count adds nothing.
                vrr = new ReleaseResponse(0, null);
            }

            String message;

            // When both batches hit printer errors, one generic message is shown and statistics
            // are skipped.
            if (rr.getErrorType() == ReleaseResponse.ErrorType.QueueInError && vrr.getErrorType() == ReleaseResponse.ErrorType.QueueInError) {
                message = getMessage("selected-printers-in-error");
                getPaperCutPage().addErrorMessage(message);
                return;
            }

            // Later assignments win: a regular-queue error replaces a virtual-queue one, and a
            // filter restriction from either batch replaces both. For example, vrr QueueInError
            // with rr FilterRestriction shows error-filter-restriction.
            if (vrr.getErrorType() == ReleaseResponse.ErrorType.QueueInError) {
                message = mapReleaseResponseToErrorMessage(vrr);
            } else {
                message = null;
            }

            if (rr.getErrorType() == ReleaseResponse.ErrorType.QueueInError) {
                message = mapReleaseResponseToErrorMessage(rr);
            }

            if (vrr.getErrorType() == ReleaseResponse.ErrorType.FilterRestriction || rr.getErrorType() == ReleaseResponse.ErrorType.FilterRestriction) {
                message = getMessage("error-filter-restriction");
            }

            // Each response adds its released count to statistics only when it has no error type.
            if (rr.getErrorType() == null) {
                increaseWebReleaseStats(rr);
            }

            if (vrr.getErrorType() == null) {
                increaseWebReleaseStats(vrr);
            }

            if (message != null) {
                getPaperCutPage().addErrorMessage(message);
            }
        }
    }

    private void increaseWebReleaseStats(final ReleaseResponse releaseResponse) {
        getReleaseStationStatsCollector().incrementWebReleaseCounter(releaseResponse.getJobsReleased());
    }

    /**
     * More than one printer in error gives the generic message. Otherwise the stored printer
     * status is converted to a string, resolved with PrinterStatusEnum.getEnum, and mapped to a
     * specific message.
     */
    private String mapReleaseResponseToErrorMessage(final ReleaseResponse releaseResponse) {
        String message;
        if (releaseResponse.getErrorInfo().getPrinterIds().size() > 1) {
            message = getMessage("selected-printers-in-error");
        } else {
            PrinterStatusEnum printerStatus = PrinterStatusEnum.getEnum(String.valueOf(releaseResponse.getErrorInfo().getPrinterStatus()));
            message = getMessageAccordingtoErrorCode(printerStatus);
        }
        return message;
    }

    /**
     * Candidate queues come from the first job's printer and are used for all the given jobs. No
     * queues gives an error and zero released; exactly one means release straight to it; several
     * park the jobs for selectRedirectQueue and return zero released with no error.
     */
    private ReleaseResponse releaseAllVirtualQueueJobs(final List<HeldPrintEvent> events) {
        HeldPrintEvent firstPrintEvent = events.getFirst();

        Printer printer = getPrinterManager().findPrinter(firstPrintEvent.getServerName(), firstPrintEvent.getPrinterName());

        List<Printer> availableQueues =
                getJobRedirectionManager().getAvailableRedirectPrintersForUser(printer, getPaperCutPage().getPaperCutVisit().getUserName());

        if (availableQueues.isEmpty()) {
            getPaperCutPage().addErrorMessage(getMessage("error-no-compatible-queues"));
            return new ReleaseResponse(0, null);
        }

        if (availableQueues.size() == 1) {
            final List<String> requestedTargetQueues = Collections.singletonList(availableQueues.getFirst().getDisplayName());
            final ReleaseResponse rr = getReleaseStationManager().releaseHeldPrintEvents(getEventIds(events), getOverrideChargedUser(), requestedTargetQueues, false, getBlockWebReleaseOnPrinterErrorConfig());
            if (rr.getJobsReleased() > 0) {
                getPaperCutPage().addStatusMessage(getMessages().format("released-jobs", rr.getJobsReleased()));
            }
            return rr;
        }

        setJobsForRedirect(events);
        sortPotentialReleaseQueues(availableQueues);
        setPotentialReleaseQueues(availableQueues);
        return new ReleaseResponse(0, null);
    }

    /**
     * Jobs are queried before the permission check. Every cancellable job is cancelled and
     * counted, and the count is reported even when it is zero.
     */
    public void cancelAll() {
        int cancelCount = 0;

        List<HeldPrintEvent> jobs = getMatchingJobs(null, false);

        if (!canCancelAll()) {
            return;
        }

        for (HeldPrintEvent event : jobs) {
            if (event.isCanCancel()) {
                getReleaseStationManager().cancelHeldPrintEvent(event.getEventID());
                cancelCount++;
            }
        }
        getPaperCutPage().addStatusMessage(getMessages().format("cancelled-jobs", cancelCount));
    }

    /**
     * Admin mode only: logs the acting admin, the document name and the display name of the
     * printer it is released on.
     */
    private void logIfAdminRelease(final HeldPrintEvent heldPrintEvent,
                                   final Printer printerToReleaseOn) {
        if (isAdminMode()) {
            getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION, "ReleaseStationJobs.admin-released-job",
                                           new String[]{
                                                   getPaperCutPage().getPaperCutVisit().getUserName(),
                                                   heldPrintEvent.getDocumentName(),
                                                   printerToReleaseOn.getDisplayName()
                                           });
        }
    }

    /**
     * Sorts the list in place. A printer in error goes after one that is not (the XOR is true when
     * exactly one is in error); otherwise display names compare case-insensitively. For example,
     * [B in error, a, C] becomes [a, C, B].
     */
    private void sortPotentialReleaseQueues(final List<Printer> printers) {
        printers.sort((p1, p2) -> {

            //firstly make sure printers in error get pushed to the bottom
            if (p1.getStatus().isErrorCode() ^ p2.getStatus().isErrorCode()) {
                return p1.getStatus().isErrorCode() ? 1 : -1;
            }

            return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());

        });
    }

    /**
     * Admins filter by the typed user name, trimmed, with blank meaning all users. Users with
     * release-any see everyone (null). Other users see only their own jobs.
     */
    @Nullable
    private String getForUserFilter() {
        if (isAdminMode()) {
            return org.apache.commons.lang.StringUtils.trimToNull(getFilterUsername());
        }
        if (isUserCanReleaseAny()) {
            return null;
        }
        return getPaperCutPage().getPaperCutVisit().getUserName();
    }

    /**
     * Turns the selected printer IDs into localized display names for the query, or null when none
     * are selected. IDs for which getPrintersByIds returns no printer add no name.
     */
    @Nullable
    private String[] getForPrinterFilter() {
        final Set<Long> selectedPrinterIds = getFilterSelectedPrinterIds();
        if (selectedPrinterIds != null && !selectedPrinterIds.isEmpty()) {
            final List<String> printerNames = new ArrayList<String>(selectedPrinterIds.size());
            final List<Printer> selectedPrinters = getPrinterManager().getPrintersByIds(new ArrayList<Long>(selectedPrinterIds));
            final Locale locale = getLocale();
            for (Printer printer : selectedPrinters) {
                printerNames.add(printer.getLocalizedDisplayName(locale));
            }
            return printerNames.toArray(new String[printerNames.size()]);
        } else {
            return null;
        }
    }

    /**
     * Empty string when the visit's user has no User record; otherwise the combined internal and
     * external balance, formatted.
     */
    public String getUserBalance() {
        final User u = getUserManager().getUser(getPaperCutPage().getPaperCutVisit().getUserName());

        if (u == null) {
            return "";
        }

        final double balance = getCreditSourceManager().lookUpTotalInternalAndExternalUserBalance(u);

        return formatBalance(balance);
    }

    public boolean isURI(String docName) {
        if (org.apache.commons.lang.StringUtils.isNotBlank(docName)) {
            return docName.startsWith("http://") || docName.startsWith("https://");
        }
        return false;
    }

    /**
     * Release-any needs the base web-release permission first;
     * user.release-station.can-release-any defaults to false.
     */
    private boolean isUserCanReleaseAny() {
        if (canReleaseFromUserWebTools()) {
            return getConfigManager().getBoolean("user.release-station.can-release-any", false);
        }

        return false;
    }

    private boolean canReleaseFromUserWebTools() {
        return getConfigManager().getBoolean("user.release-station.can-release");
    }

    /**
     * Returns the login name only for a non-admin with release-any permission. Admins and ordinary
     * users get null.
     */
    @Nullable
    private String getOverrideChargedUser() {
        if (!isAdminMode() && isUserCanReleaseAny()) {
            return getPaperCutPage().getPaperCutVisit().getUserName();
        }
        return null;
    }

    /**
     * The single source for table rows, counts, totals and bulk actions. When admin force-filter
     * is on and no filter is set, it returns no jobs rather than all. Client machine is trimmed to
     * null and document name to empty. Admin mode uses the release-manager query keyed by the
     * admin's login name.
     */
    private List<HeldPrintEvent> getMatchingJobs(@Nullable final ITableColumn objSortColumn, final boolean bSortOrder) {

        if (isForceFilter() && !isFilterApplied()) {
            return Collections.emptyList();
        }

        final String sortColumn = objSortColumn == null ? null : objSortColumn.getColumnName();
        // The guard means getForPrinterFilter's printer lookup runs for logging only when debug
        // output is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Requesting held jobs: adminMode: {}, forUser: {}, forPrinter: {}, sortColumn: {}",
                           isAdminMode(), getForUserFilter(), getForPrinterFilter(), sortColumn);
        }

        if (isAdminMode()) {
            return getReleaseStationManager().getHeldPrintEventsForReleaseManager(getPaperCutPage().getPaperCutVisit().getUserName(),
                                                                                  HeldPrintEventCriteria.fromArgs(true, getForUserFilter(),
                                                                                      org.apache.commons.lang.StringUtils.trimToNull(getFilterClientMachine()),
                                                                                      org.apache.commons.lang.StringUtils.trimToEmpty(getFilterDocumentName()),
                                                                                      getForPrinterFilter(),
                                                                                      sortColumn, bSortOrder,
                                                                                      true, true, true));
        }

        return getReleaseStationManager().getHeldPrintEvents(HeldPrintEventCriteria.fromArgs(false, getForUserFilter(),
                                                                                             org.apache.commons.lang.StringUtils.trimToNull(getFilterClientMachine()),
                                                                                             org.apache.commons.lang.StringUtils.trimToEmpty(getFilterDocumentName()),
                                                                                             getForPrinterFilter(),
                                                                                             sortColumn, bSortOrder,
                                                                                             true,
                                                                                             true,
                                                                                             true));
    }

    /**
     * True only while jobs are parked for queue selection; cancelRedirectSelection and
     * selectRedirectQueue end it.
     */
    public boolean isSelectingQueueForRedirect() {
        return getJobsForRedirect() != null && !getJobsForRedirect().isEmpty();
    }

    /**
     * Each event costs one printer lookup. An event whose printer cannot be found counts as
     * regular, not virtual.
     */
    private List<HeldPrintEvent> getEventsInVirtualQueues(final List<HeldPrintEvent> events) {
        List<HeldPrintEvent> eventsInVirtualQueues = new ArrayList<HeldPrintEvent>();
        for (HeldPrintEvent hpe : events) {
            if (isEventInVirtualQueue(hpe)) {
                eventsInVirtualQueues.add(hpe);
            }
        }
        return eventsInVirtualQueues;
    }

    private boolean isEventInVirtualQueue(final HeldPrintEvent hpe) {
        Printer p = getPrinterManager().findPrinter(hpe.getServerName(), hpe.getPrinterName());
        return p != null && p.isVirtual();
    }

    /**
     * Keeps the order of the given events; an empty list gives an empty ID list.
     */
    private List<String> getEventIds(final List<HeldPrintEvent> events) {
        final List<String> eventIds = new ArrayList<String>(events.size());
        for (HeldPrintEvent event : events) {
            eventIds.add(event.getEventID());
        }
        return eventIds;
    }

    /**
     * The count is cached from the first query and reset after each page fetch, so the next render
     * queries again instead of reusing a stale value.
     */
    class ReleaseStationJobsTableModel implements IBasicTableModel {
        /**
         * -1 marks that no count is cached.
         */
        private int _jobCount = -1;

        public int getRowCount() {
            if (_jobCount < 0) {
                _jobCount = getMatchingJobs(null, false).size();
            }
            return _jobCount;
        }

        /**
         * Fetches the full sorted list and slices it in memory. With 25 jobs, nFirst 20 and page
         * size 10 give rows 20 to 24, and nFirst 30 gives an empty iterator.
         */
        public Iterator<HeldPrintEvent> getCurrentPageRows(final int nFirst, final int nPageSize,
                                                           final ITableColumn objSortColumn, final boolean bSortOrder) {
            final List<HeldPrintEvent> jobs = getMatchingJobs(objSortColumn, bSortOrder);
            _jobCount = -1; // reset for next invocation
            if (nFirst >= jobs.size()) {
                return Collections.emptyIterator();
            }
            return jobs.subList(nFirst, Math.min(nFirst + nPageSize, jobs.size())).iterator();
        }
    }

    public void pageBeginRender(final PageEvent event) {
        if (!event.getRequestCycle().isRewinding() && getFilterPrinters() == null) {
            setFilterPrinters(new ArrayList<SelectablePrinterList.SelectablePrinter>());
        }

        final User user = getUser();

        List<Account> accounts = new ArrayList<Account>();
        if (isAdminMode() && user != null) {
            // Shared accounts are loaded only in admin mode for a real user; otherwise the model
            // gets an empty list.
            accounts = getAccountManager().getSharedAccountsForUser(user, null, false, false, false, true, false);
        }
        _overrideAccounts = new AccountSelectionModel(accounts, getMessage("no-override"));

        if (user == null) {
            // super/master admin is not a user
            return;
        }

        // Skipped during rewind, so the saved filter cannot overwrite values the submitted form is
        // supplying. On a normal render, the saved values replace the current filter properties.
        if (!event.getRequestCycle().isRewinding()) {
            final String filterStr = user.getAttributes().getLongString("release.jobs-pending-filter");
            if (filterStr != null) {
                ObjectMapper mapper = new ObjectMapper();

                try {
                    JobFilter filter = mapper.readValue(filterStr, JobFilter.class);
                    // Jackson returns null for a stored JSON null. That case is reported like a
                    // parse failure and leaves the current filters unchanged.
                    if (filter != null) {
                        setFilterUsername(filter.username);
                        setFilterClientMachine(filter.workstation);
                        setFilterDocumentName(filter.docName);
                        setFilterSelectedPrinterIds(filter.selectedPrinterIds);
                    } else {
                        logger.error("Failed to restore filter from current value in database: {}", filterStr);
                        getPaperCutPage().addErrorMessage(getMessage("filter-error"));
                    }
                } catch (IOException e) {
                    logger.error("Failed to set filter", e);
                    getPaperCutPage().addErrorMessage(getMessage("filter-error"));
                }
            }
        }
    }

    /**
     * Admin-only setting; when on, getMatchingJobs returns nothing until some filter is applied.
     */
    public boolean isForceFilter() {
        return isAdminMode() && getConfigManager().getBoolean("user.release-station.admin-force-filter");
    }

    /**
     * Releases the event stored in _overrideEventId, charging the override account only when
     * shouldOverride accepts it.
     */
    public void doOverride(final IRequestCycle cycle) {
        doRelease(cycle, _overrideEventId, shouldOverride());
    }

    /**
     * True only when an account is chosen and its ID is not -1.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean shouldOverride() {
        boolean override = true;
        final Account account = getOverrideAccount();
        if (account == null || (account.getId() == -1)) {
            override = false;
        }
        return override;
    }

    /**
     * Checks credit against the override account when one is in use, and otherwise against the
     * charged user. On failure it adds a message worded for admins or users and returns false.
     */
    private boolean checkEnoughToRelease(final boolean useOverrideAccount,
                                         final String eventId,
                                         @Nullable final String overrideChargedUser) {
        final ReleaseStationManager releaseStationManager = getReleaseStationManager();
        final boolean hasEnough;
        if (useOverrideAccount) {
            hasEnough = releaseStationManager.hasEnoughCreditToRelease(eventId, getOverrideAccount());
        } else {
            hasEnough = releaseStationManager.hasEnoughCreditToRelease(eventId, overrideChargedUser);
        }

        if (!hasEnough) {
            if (isAdminMode()) {
                getPaperCutPage().addErrorMessage(getMessage("user-insufficient-balance-to-release"));
            } else {
                getPaperCutPage().addErrorMessage(getMessage("insufficient-balance-to-release"));
            }
            return false;
        }
        return true;
    }

    /**
     * Escapes text with Commons Lang JavaScript rules, for example quotes and backslashes, for use
     * inside script strings.
     */
    public String jsEscape(final String s) {
        return StringEscapeUtils.escapeJavaScript(s);
    }

    public String jsMessage(final String key) {
        return jsEscape(getMessage(key));
    }

    /**
     * Passed to every release call made here.
     */
    public boolean getBlockWebReleaseOnPrinterErrorConfig() {
        return getConfigManager().getBoolean("release-station.block-web-release-on-printer-error");
    }

}
