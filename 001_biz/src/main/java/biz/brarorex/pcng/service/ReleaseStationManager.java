package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.event.PrintEventCost;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;

import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Service providing operations for release station clients.
 */
public interface ReleaseStationManager {

    /**
     * Test whether or not the user (falling back to default account if required)
     * has sufficient funds / quota to release a job.
     * @param userName the user to test.
     * @param physicalPrinterName physical printer the job will be printed too.
     * @return true if there's sufficient balance (given the account config) for the user to print, otherwise false.
     */
    boolean hasEnoughCreditToRelease(String userName, @Nullable String physicalPrinterName);

    /**
     * Test whether or not the user (falling back to default account if required)
     * has sufficient funds / quota to release a job.
     * @param userName the user to test.
     * @param account the account to test.
     * @return true if there's sufficient balance (given the account config) for the user to print, otherwise false.
     */
    boolean hasEnoughCreditToRelease(String userName, @Nullable Account account);

    /**
     * Test whether or all the (falling back to default account if required)
     * users have sufficient funds / quota to release a list of jobs.
     * @param physicalPrinterName physical printer the job will be printed too.
     * @param heldJobIds list of job ids to release.
     * @return true if there's sufficient balance (given the account config) for the user to print, otherwise false.
     */
    boolean hasEnoughCreditToRelease(List<String> heldJobIds, @Nullable String physicalPrinterName);

    /**
     * Release one held print event.
     * @param accountNames list of provided account names.
     * @param physicalPrinterName physical printer the job will be printed too.
     * @return the response indicating success / failure and potential reason why.
     */
    ReleaseResponse releaseHeldPrintEvent(String heldJobId, @Nullable String physicalPrinterName, @Nullable List<String> accountNames, boolean requireConfirmation);

    /**
     * Release one held print event.
     * @param account the account to use for release; the account must have sufficient balance or be a valid quota group.
     * @param accountNames list of provided account names.
     * @param physicalPrinterName physical printer the job will be printed too.
     * @return the response indicating success / failure and potential reason why.
     */
    ReleaseResponse releaseHeldPrintEvent(String heldJobId, @Nullable Account account, @Nullable List<String> accountNames,
                                          @Nullable String physicalPrinterName, boolean requireConfirmation);

    /**
     * Release multiple held print events.
     *
     * @param accountNames list of provided account names.
     * @param physicalPrinterName physical printer the job will be printed too.
     * @param ignoreErrors ignore warnings, continue printing even if errors encountered.
     * @return the response indicating success / failure and potential reason why. the response will also indicate
     * if some of the print events failed to complete.
     */
    ReleaseResponse releaseHeldPrintEvents(List<String> heldJobIds, @Nullable String physicalPrinterName,
                                           @Nullable List<String> accountNames, boolean requireConfirmation, boolean ignoreErrors);

    /**
     * Release multiple held print events.
     *
     * @param accountNames list of accounts selected for each job in heldJobIds.
     * @param account the account to use for release; the account must have sufficient balance for all jobs combined or be a valid quota group.
     * @param physicalPrinterName physical printer the job will be printed too.
     * @return the response indicating success / failure and potential reason why.
     */
    ReleaseResponse releaseHeldPrintEvents(List<String> heldJobIds, @Nullable List<String> accountNames, @Nullable Account account,
                                           @Nullable String physicalPrinterName, boolean requireConfirmation);

    /**
     * Cancel a held print-job.
     * @param heldJobId the job to cancel.
     */
    void cancelHeldPrintEvent(String heldJobId);

    /**
     * Get held print event details.
     * @param heldJobId the job to fetch.
     */
    @Nullable
    HeldPrintEvent getHeldPrintEvent(String heldJobId, boolean includeDetails);

    /**
     * Get list of users held print events.
     * Note listing held jobs for
     * any user is restricted to admins only to protect user's privacy (NOTE: up to the admin to decide if this should
     * be exposed to serialized over the wire). The returned 'actual record count' inside the paginated list,
     * doesn't apply the logic to exclude supplemental jobs (e.g. 2nd part of print-to-me).
     *
     * @param userName name of user to fetch jobs for (another user when privileged), if null defaults to the incoming user.
     * @param documentNameFilter filter held job results by name containing this value if not null or empty
     * @param statuses the list of param names (e.g. DNR, HELD, RELEASED etc).
     * @param sortField the JSON but camelCase property name to sort on, for example "heldJobId" or "documentName".
     * @param ascending direction for sorting.
     * @return paginated list of {@link HeldPrintEvent} for the specified user. Once printed, jobs status
     * is not one of the {@link HeldPrintEvent#VALID_STATE}.
     */
    List<HeldPrintEvent> getHeldPrintEvents(boolean includeHidden, @Nullable String userName,
                                            @Nullable String documentNameFilter, @Nullable String physicalPrinterFilter,
                                            @Nullable String[] statuses, boolean ascending, @Nullable String sortField, boolean includeCostInfo, boolean includeClientsideActions);

    /**
     * Helper method for JSON clients supporting all API parameters implemented via JSON (e.g. arrays not supported)
     * @param filter explicitly sets default values for filter and related paging and sort parameters (caller needs to respect these values)
     * @return paginated list of {@link HeldPrintEvent} for the specified user. Once printed, jobs status
     * is not one of the {@link HeldPrintEvent#VALID_STATE}.
     */
    List<HeldPrintEvent> getHeldPrintEvents(HeldPrintEventCriteria filter);

    /**
     * Query held print event that is either for the release manager or user.
     * @return null if release manager does not exist, the heard print event does not exist or release manager and
     * held print event does not map to the same user.
     */
    List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String releaseManagerName, @Nullable String userName,
                                                             @Nullable String physicalPrinterName, @Nullable String documentNameFilter,
                                                             @Nullable String[] statuses, @Nullable String sortField, boolean ascending, boolean includeCost);

    /**
     * Helper method for JSON clients supporting all API parameters implemented via JSON (e.g. arrays not supported)
     * @param filter explicitly sets default values for filter and related paging and sort parameters (caller needs to respect these values)
     * @return paginated list of {@link HeldPrintEvent} for the specified user. Once printed, jobs status
     * is not one of the {@link HeldPrintEvent#VALID_STATE}.
     */
    List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String releaseManagerName, HeldPrintEventCriteria filter);

    /**
     * Query all held print events for a given release manager and user. Similar to
     * {@link #getHeldPrintEventsForReleaseManager(String, String, String, String, String[], String, boolean, boolean)}
     * but any held print event held by a second level release manager, will not be included in the return list.
     *
     * @param username the username
     */
    List<HeldPrintEvent> getHeldPrintEventsForPhysicalPrinter(String username, Long physicalPrinterId, boolean includeClientsideActions);

    /**
     * Query held print event account balances and an indication if the current user has sufficient
     * balance to print this job.
     * @param jobId the held job to fetch.
     * @param selectedAccount the user selected account.
     * @return null if release manager does not exist, the heard print event does not exist or release manager and
     * held print event does not map to the same user.
     */
    CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String jobId, @Nullable String selectedAccount);

    /**
     * Query held print event account balances and an indication if the current user has sufficient
     * balance to print this job.
     * @param jobId the held job to fetch.
     * @param selectedAccount the user selected account.
     * @param userId if not null and exists, will query as this user optionally requiring apply-for-subs flags to be enabled to permit the access,
     * @return null if release manager does not exist, the heard print event does not exist or release manager and
     * held print event does not map to the same user.
     */
    CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String jobId, @Nullable String selectedAccount, @Nullable Long userId);

    /**
     * Get number of held jobs.
     * @return count of held jobs.
     */
    int getHeldJobCount();

    /**
     * Authenticate a release station using local authentication.
     *
     * @param releaseStationName name of release station to login.
     * @param password the password.
     * @param serviceHost for which clients connecting to different hosts on multi-tenant systems, gets a host specific session (when non-null)
     */
    ReleaseStationAuthResponse authenticateReleaseStation(String releaseStationName, String password, String serviceHost);

    /**
     * Validate release station is still valid / in a logged in state.
     *
     * @param releaseStationName name of release station to login.
     * @param serviceHost for which clients connecting to different hosts on multi-tenant systems, gets a host specific session (when non-null)
     * @throws ApplicationException if not logged in or session has expired.
     */
    void checkReleaseStationSession(String releaseStationName, String serviceHost);

    /**
     * Get running release stations that require licenses (not connected directly to a physical printer).
     * This info is loosely broadcast between clustered instances via the last login times of clients.
     * So if any release station has connected recently to one server or the other, this should be close to the
     * maximum for the entire cluster.
     *
     * @return the count of running release stations, not connected directly to a printer.
     */
    int getRunningReleaseStationCountThatRequireLicenses();

    /**
     * Associate two transactions when a user is releasing print jobs through a CammanderLink supported MFP.
     * @param cammanderTransactionId the transaction +ve or -ve (pay + release) posted by cammander.
     * @param releaseTransactionId the transaction entering the pay+release (+ve) posted by PC release.
     */
    void associatePayAndReleaseTransactions(String externalServerName, Long cammanderTransactionId, List<Long> releaseTransactionId);

    /**
     * Get recently released printers for this user.
     */
    List<PrinterViewModel> getRecentlyReleasedFromPrinters(String username, int count);

    /**
     * The shared accounts the user recently charged to from the account selection popup, as
     * stored in the user's "popup-recently-used-accounts" attribute; null for a blank user name.
     */
    String getRecentlyUsedAccounts(String user);

    /**
     * Updates the copy count and/or color mode for a print job.
     * NOTE: If skipPriceRefresh is true, clients need to be updated themselves, first check errors and then send an update with updated costs.
     * This auto update logic currently only exposed directly via MJF.
     *  @param heldJobId the job to change.
     * @param printSettingUpdates print settings to replace.
     * @param newCosts the cost of the updated job (null if not applicable, e.g. for releases)
     */
    void updateHeldPrintEvent(String heldJobId, PrintSettingUpdates printSettingUpdates, PrintEventCost newCosts);

    /**
     * Returns true if the users still need to select an account when releasing the given jobs.
     *  @param jobIds The selected job ids
     */
    boolean isAccountSelectionRequired(List<String> jobIds);

}
