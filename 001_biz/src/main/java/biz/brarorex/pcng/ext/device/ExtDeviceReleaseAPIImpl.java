/*
 * Serves external release devices: it lists the held print jobs a user may release on a device,
 * reports each job's account name, balance and cost, applies print setting edits, and releases or
 * cancels jobs. Listing runs device and user checks, queries the release station with criteria
 * built from the device's associated printers, filters the results and converts each event into a
 * HeldPrintJob with localised text. Releasing resolves the charge-to user, claims event IDs in a
 * per-user in-progress map, resolves the device's target queues, hands off to DeviceJobReleaser
 * and maps its ReleaseResponse to a JobReleaseStatus with a localised message. The in-progress map
 * is the only mutable state shared across calls, and listings also read it to hide jobs that are
 * mid-release. Every public method runs in a Spring transaction unless it overrides the
 * class-level annotation.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.DeviceJobReleaser;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.PrintEventUpdater;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.statistics.ReleaseStationStatsCollector;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.Messages;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.DeviceDefinition;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;
import com.papercut.server.lang.ext.device.release.Cost;
import com.papercut.server.lang.ext.device.release.CostChange;
import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.papercut.server.lang.ext.device.release.PrintSettingType;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.ext.device.release.PrintSettings;
import com.papercut.server.lang.ext.device.release.PrintSettingsEditable;
import com.papercut.server.lang.ext.device.release.PrintedTime;
import com.papercut.server.lang.service.PrintJobMissingServiceException;
import com.papercut.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.ocpsoft.prettytime.PrettyTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("extDeviceReleaseAPI")
@Transactional
public class ExtDeviceReleaseAPIImpl implements ExtDeviceReleaseAPI {
  private static final Logger logger = LoggerFactory.getLogger(ExtDeviceReleaseAPIImpl.class);

  private final ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;
  private final ReleaseStationManager releaseStationManager;
  private final PrinterManager printerManager;
  private final UserManager userManager;
  private final CreditUtilities creditUtilities;
  private final DeviceJobReleaser deviceJobReleaser;
  private final ReleaseStationStatsCollector releaseStationStatsCollector;
  private final PrintEventUpdater printEventUpdater;
  private final PrintSettingsCreator printSettingsCreator;
  private final AccountManager accountManager;
  private final ExtDeviceStateManager extDeviceStateManager;
  private final ExtDeviceReleaseScriptManager extDeviceReleaseScriptManager;
  private final ApplicationLogManager applicationLogManager;
  /**
   * Maps a releasing-user key from generateCacheKey to the set of event IDs currently being
   * released for that user. Entries are added and removed atomically per key through compute and
   * computeIfPresent, and a key is dropped once its set becomes empty. The same map is read by
   * getReleasableHeldEvents, so a job being released is hidden from that user's listings until the
   * release call returns.
   */
  private final Map<String, Set<String>> releasesInProgressByUser = new ConcurrentHashMap<>();

  /**
   * Spring injects every collaborator; the constructor only stores them and does no work.
   */
  @Autowired
  public ExtDeviceReleaseAPIImpl(ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations,
                                 ReleaseStationManager releaseStationManager,
                                 PrinterManager printerManager,
                                 UserManager userManager,
                                 CreditUtilities creditUtilities,
                                 DeviceJobReleaser deviceJobReleaser,
                                 ReleaseStationStatsCollector releaseStationStatsCollector,
                                 PrintEventUpdater printEventUpdater,
                                 PrintSettingsCreator printSettingsCreator,
                                 AccountManager accountManager,
                                 ExtDeviceStateManager extDeviceStateManager,
                                 ExtDeviceReleaseScriptManager extDeviceReleaseScriptManager,
                                 ApplicationLogManager applicationLogManager) {
    this.extDeviceIntegrationAPIOperations = extDeviceIntegrationAPIOperations;
    this.releaseStationManager = releaseStationManager;
    this.printerManager = printerManager;
    this.userManager = userManager;
    this.creditUtilities = creditUtilities;
    this.deviceJobReleaser = deviceJobReleaser;
    this.releaseStationStatsCollector = releaseStationStatsCollector;
    this.printEventUpdater = printEventUpdater;
    this.printSettingsCreator = printSettingsCreator;
    this.accountManager = accountManager;
    this.extDeviceStateManager = extDeviceStateManager;
    this.extDeviceReleaseScriptManager = extDeviceReleaseScriptManager;
    this.applicationLogManager = applicationLogManager;
  }

  /**
   * Cancel a held print job.
   *
   * @param eventId System event id of the held print job.
   */
  @Override
  public void cancelHeldPrintJob(String eventId) {
    releaseStationManager.cancelHeldPrintEvent(eventId);
  }

  /**
   * Cancel a list of held print jobs.
   *
   * @param eventIds System event ids for cancellation.
   */
  @Override
  public void cancelHeldPrintJobs(List<String> eventIds) {
    // Cancels each ID in list order with one call per ID; an ID that appears twice is cancelled
    // twice and nothing here removes duplicates.
    logger.debug("Cancel print events: {}", eventIds);
    for (String eventId : eventIds) {
      releaseStationManager.cancelHeldPrintEvent(eventId);
    }
  }

  /**
   * Builds the user's editable-settings state once and passes it to both the filtering and the
   * conversion steps, so per-job editability checks reuse it instead of recomputing it. An empty
   * filtered list returns before the user's locale is looked up.
   */
  public List<HeldPrintJob> getHeldPrintJobs(
      long deviceId, String userName, boolean includeDeniedJobs, int offset, int limit) {
    PrintSettingsEditable userEditableState = printSettingsCreator.userEditable(userName);
    List<HeldPrintEvent> releasableEvents =
        getReleasableHeldEvents(deviceId, userName, includeDeniedJobs, userEditableState);

    if (releasableEvents.isEmpty()) {
      return Collections.emptyList();
    }

    return createHeldPrintJobs(deviceId, userName, releasableEvents, userEditableState, offset, limit);
  }

  private List<HeldPrintEvent> getReleasableHeldEvents(
      long deviceId, String userName, boolean includeDeniedJobs, PrintSettingsEditable userEditableState) {
    // Resolves the username used for the job query, where an empty string is used in release-any
    // or permitted anonymous auto-login mode, and keeps the real userName for the existence check
    // and the in-progress key.
    return getReleasableHeldEvents(deviceId, userName, getUsernameForRelease(deviceId, userName), includeDeniedJobs, userEditableState);
  }

  private List<HeldPrintEvent> getReleasableHeldEvents(long deviceId, String userName, String usernameForRelease,
      boolean includeDeniedJobs,
      PrintSettingsEditable userEditableState) {


    // A device without print release enabled gets no jobs, even if jobs are held for its printers.
    if (!extDeviceIntegrationAPIOperations.isPrintReleaseEnabled(deviceId)) {
      logger.debug("Not a release device. Device id: {}", deviceId);
      return Collections.emptyList();
    }

    // The existence check uses the logged-in userName, not usernameForRelease, so even in
    // release-any mode an unknown login sees nothing.
    if (!userManager.userExists(userName)) {
      logger.debug("Unknown user: {}", userName);
      return Collections.emptyList();
    }

    // The result can be null or an array: an empty array when the device record is missing or
    // every associated printer is an external device, null when the device has no associated
    // printer IDs. Only the empty array stops the listing here; null is passed on into the query
    // criteria.
    String[] printers = getAssociatedPrinters(deviceId);

    if (printers != null && printers.length == 0) {
      logger.debug("No associated printers with device id: {}", deviceId);
      return Collections.emptyList();
    }

    // Jobs still waiting for an account are fetched only when the device supports account
    // selection at release and the user is allowed to edit the account; otherwise the flag stays
    // false and such jobs are left out of the query.
    final boolean includeJobsAwaitingAccountSelection = extDeviceStateManager.isSupportsPrintReleaseAccountSelection(deviceId)
        && userEditableState.isAccountEditable();

    List<HeldPrintEvent> events =
        releaseStationManager.getHeldPrintEvents(HeldPrintEventCriteria.fromArgs(usernameForRelease, printers, includeDeniedJobs, true, includeJobsAwaitingAccountSelection));

    // Copies the user's in-progress event IDs inside computeIfPresent so the read happens under
    // the map's per-key atomic update. The lambda returns the same set, so the mapping is left
    // unchanged; if no release is running for the user, the copy stays empty.
    Set<String> filterOngoingJobs = new HashSet<>();
    releasesInProgressByUser.computeIfPresent(generateCacheKey(userName), (k, ongoingEventJobs) -> {
      filterOngoingJobs.addAll(ongoingEventJobs);
      return ongoingEventJobs;
    });

    // Keeps an event only if it is releasable, it either has an account or the user may pick one
    // for this particular job, and it is not already being released by this user. For example, a
    // job with no account on a device that supports selection is still dropped if jobEditable says
    // the account can't be changed for it.
    return events.stream().filter(HeldPrintEvent::isCanRelease)
        .filter(event -> event.isAccountAssigned() || isAccountSelectionAllowed(deviceId, userName , event, userEditableState))
        .filter(event -> !filterOngoingJobs.contains(event.getEventID()))
        .collect(Collectors.toList());
  }

  /**
   * Asks for the job-level editability, derived from the user-level state already computed, and
   * keeps the job only when its account can be changed at the device.
   */
  private boolean isAccountSelectionAllowed(long deviceId, String username, HeldPrintEvent event, PrintSettingsEditable userEditableState) {
    PrintEvent printEvent = event.getPrintEvent();
    PrintSettingsEditable printSettingsEditable = printSettingsCreator.jobEditable(deviceId, username, printEvent, userEditableState);
    return printSettingsEditable.isAccountEditable();
  }

  /**
   * Get list of received print jobs for an authenticated ExtDevices if username is given.
   *
   * @param userName User invoking the operation
   * @param offset Offset
   * @param limit Limit
   * @return List of print jobs
   */
  @Override
  public List<HeldPrintJob> getHeldPrintJobs(long deviceId, String userName, int offset, int limit) {
    // The device-facing overload always excludes denied jobs.
    return getHeldPrintJobs(deviceId, userName, false, offset, limit);
  }

  /**
   * Get summary of held print jobs such as number of jobs and number of total impressions.
   *
   * @return Held print jobs summary
   */
  @Override
  public HeldPrintJobsSummary getHeldPrintJobsSummary(long deviceId, String username) {
    // Uses the same filtering as the listing, so the counts match what getHeldPrintJobs would
    // return without paging. For example, three releasable jobs of 2, 5 and 10 pages give a
    // summary of 3 jobs and 17 pages; a device or user that fails the checks gives 0 and 0.
    PrintSettingsEditable userEditableState = printSettingsCreator.userEditable(username);
    List<HeldPrintEvent> heldEvents =
        getReleasableHeldEvents(deviceId, username, false, userEditableState);

    int jobCount = heldEvents.size();
    int totalPages = heldEvents.stream().mapToInt(HeldPrintEvent::getTotalPages).sum();
    return new HeldPrintJobsSummary(jobCount, totalPages);
  }

  /**
   * Get a single releasable held print job.
   *
   * @param deviceId ext device id
   * @param eventId ID of the job to get
   * @return A single job, or null if it is not found or cannot be released
   */
  @Override
  public HeldPrintJob getHeldPrintJob(long deviceId, String userName, String eventId) {
    // The job is found by event ID alone, passing only the can-release filter in
    // getHeldPrintEvent; the device association, user and in-progress filters of the listing path
    // are not applied. A missing or unreleasable job returns null.
    HeldPrintEvent event = getHeldPrintEvent(eventId).orElse(null);
    if (event == null) {
      return null;
    }

    return createHeldPrintJob(deviceId, userName, event,
        extDeviceIntegrationAPIOperations.getUserLocale(deviceId),
        printSettingsCreator.userEditable(userName));
  }

  /**
   * Throws PrintJobMissingServiceException when the job is missing or can't be released. A job
   * with no assigned account reports zero credit, balance and external balance without asking the
   * release station; otherwise the balance is read for the user the job would be charged to on
   * this device.
   */
  public AvailableCreditAndBalance getHeldPrintJobAccountBalance(long deviceId, String username, String jobId) {
    HeldPrintEvent heldPrintEvent = getHeldPrintEvent(jobId)
        .orElseThrow(() -> new PrintJobMissingServiceException(jobId));
    if (!heldPrintEvent.isAccountAssigned()) {
      return new AvailableCreditAndBalance(0,0,0);
    }

    String chargeToUsername = extDeviceIntegrationAPIOperations.getChargeToUserName(deviceId, username);
    CreditSourceManager.CreditAndBalance creditAndBalance =
        releaseStationManager.getHeldPrintEventAccountBalance(jobId, chargeToUsername);
    return convertToAvailableCreditAndBalance(creditAndBalance);
  }

  /**
   * Reports the balance for a specific account, for example one the user is about to select. The
   * job is not looked up or filtered here, and a null accountId is passed through unchanged to the
   * release station.
   */
  public AvailableCreditAndBalance getHeldPrintJobAccountBalance(long deviceId, String username, String jobId,
      @Nullable Long accountId) {
    String chargeToUsername = extDeviceIntegrationAPIOperations.getChargeToUserName(deviceId, username);
    CreditSourceManager.CreditAndBalance creditAndBalance = releaseStationManager
        .getHeldPrintEventAccountBalance(jobId, chargeToUsername, accountId);
    return convertToAvailableCreditAndBalance(creditAndBalance);
  }

  /**
   * Balance is the sum of the internal and external balances, for example 5.00 + 2.50 = 7.50.
   * Available credit is the sum of the internal and external credit only when the source is
   * restricted; an unrestricted source reports -1 instead of a number.
   */
  private AvailableCreditAndBalance convertToAvailableCreditAndBalance(CreditSourceManager.CreditAndBalance creditAndBalance) {
    double balance = creditAndBalance.internalBalance + creditAndBalance.externalBalance;
    double availableCredit = creditAndBalance.restricted ?
        creditAndBalance.internalCredit + creditAndBalance.externalCredit :
        -1;
    return new AvailableCreditAndBalance(availableCredit, balance, creditAndBalance.externalBalance);
  }


  /**
   * A job without an assigned account returns the localised "account selection required" text
   * instead of an account name. Otherwise the job's own override flag and shared account ID are
   * used, and a null ID means the personal account.
   */
  public String getHeldPrintJobAccountName(long deviceId, String username, String jobId) {
    final HeldPrintEvent heldPrintEvent = getHeldPrintEvent(jobId)
        .orElseThrow(() -> new PrintJobMissingServiceException(jobId));

    final Locale locale = extDeviceIntegrationAPIOperations.getUserLocale(deviceId);

    if (!heldPrintEvent.isAccountAssigned()) {
      return Messages.getString(this.getClass(), locale,
          "ExtDeviceReleaseAPI.job-details.account-name.account-selection-required");
    }

    final boolean isAccountOverridden = heldPrintEvent.isAccountOverridden();
    final Long accountId = heldPrintEvent.getSharedAccountId();
    return getHeldPrintJobAccountName(deviceId, locale, username, heldPrintEvent, isAccountOverridden, accountId);
  }

  /**
   * Treats the given accountId as an explicit override, so it is kept unless it equals the job's
   * original shared account and the charged user changes at release.
   */
  public String getHeldPrintJobAccountName(long deviceId, String username, String jobId, @Nullable Long accountId) {
    final HeldPrintEvent heldPrintEvent = getHeldPrintEvent(jobId)
        .orElseThrow(() -> new PrintJobMissingServiceException(jobId));

    final Locale locale = extDeviceIntegrationAPIOperations.getUserLocale(deviceId);
    return getHeldPrintJobAccountName(deviceId, locale, username, heldPrintEvent, true, accountId);
  }

  private String getHeldPrintJobAccountName(long deviceId, Locale locale, String username, HeldPrintEvent heldPrintEvent,
      boolean isAccountOverridden, @Nullable Long accountId) {
    // In release-any mode the charge-to user can differ from the user who printed the job, which
    // may move the job to another user's default account.
    final String chargeToUserName = extDeviceIntegrationAPIOperations.getChargeToUserName(deviceId, username);
    final String associatedUserAtRelease = getAssociatedUserAtRelease(heldPrintEvent, chargeToUserName);

    // The account changes only when the charged user differs from the job's associated user and
    // either the account was not overridden or the override points back at the original shared
    // account. For example, a job printed by one user, released in release-any mode by another,
    // with no override, shows the releasing user's default account.
    if (isAccountChangingWhenReleased(heldPrintEvent, isAccountOverridden,
        accountId, associatedUserAtRelease)) {
      // The account will change to the default resolved account when this job is released
      accountId = getUserDefaultAccountToCharge(associatedUserAtRelease, heldPrintEvent);
    }
    return getAccountName(accountId, associatedUserAtRelease, username, locale);
  }

  private boolean isAccountChangingWhenReleased(HeldPrintEvent heldPrintEvent, boolean isAccountOverridden,
      @Nullable Long accountId, String associatedUserAtRelease) {
    boolean associatedUserChangingWhenReleased =
        !UserUtils.userNamesAreEqual(heldPrintEvent.getAssociatedUser(), associatedUserAtRelease);
    Long originalSharedAccountId = heldPrintEvent.getPrintEvent().getSharedAccountId();
    return associatedUserChangingWhenReleased && (!isAccountOverridden ||
        Objects.equals(accountId, originalSharedAccountId));
  }

  /**
   * Resolves the account the user would be charged to by default on the job's printer. An auto
   * shared account ID of 0 or below becomes null, which getAccountName shows as the personal
   * account. A missing user throws ServiceException.
   */
  @Nullable
  private Long getUserDefaultAccountToCharge(String associatedUsername, HeldPrintEvent heldPrintEvent) {
    User user = userManager.getUser(associatedUsername);
    if (user == null) {
      throw new ServiceException("User " + associatedUsername + " does not exist");
    }
    Printer printer = printerManager.findPrinter(heldPrintEvent.getServerName(), heldPrintEvent.getPrinterName());
    PrintAccountSelectionMode acctOpts = accountManager.resolveAccountSelectionOptions(user, printer, false);
    return acctOpts.getAutoSharedAccountId() > 0 ? acctOpts.getAutoSharedAccountId() : null;
  }

  /**
   * A null ID gives the localised personal-account label, with the associated username appended in
   * brackets when it differs from the releasing user. An ID that no longer resolves to an account
   * gives an empty string.
   */
  private String getAccountName(@Nullable Long accountId, String associatedUsername, String releasingUsername, Locale locale) {
    if (accountId == null) {
      String personalAccount = Messages.getString(this.getClass(), locale, "ExtDeviceIntegrationAPI.personal-account");
      if (!UserUtils.userNamesAreEqual(associatedUsername, releasingUsername)) {
        personalAccount += " (" + associatedUsername + ")";
      }
      return personalAccount;
    } else {
      Account account = accountManager.getAccountById(accountId);
      return (account != null) ? account.getDisplayName() : "";
    }
  }

  /**
   * Returns empty both when the event is not found and when it exists but can't be released, so
   * callers can't tell these two cases apart.
   */
  private Optional<HeldPrintEvent> getHeldPrintEvent(String eventId) {
    HeldPrintEvent event = releaseStationManager.getHeldPrintEvent(eventId, false);
    if (event != null && !event.isCanRelease()) {
      // Filter jobs that cannot be released
      return Optional.empty();
    }
    return Optional.ofNullable(event);
  }

  /**
   * Release a held print job.
   *
   * @param deviceId Ext Device ID
   * @param releasedByUsername Username of the user that releases the jobs
   * @param eventId Job id
   * @return Status of the release operation
   */
  @Override
  public JobReleaseResponse releaseHeldPrintJob(
      long deviceId, String releasedByUsername, String eventId) {
    // Delegates to the list form, so a single release gets the same de-duplication and status
    // mapping.
    return releaseHeldPrintJobs(deviceId, releasedByUsername, Collections.singletonList(eventId));
  }

  /**
   * Release a list of print jobs.
   *
   * <p>This API is safe to call with the same job event IDs for the same user in parallel. Where
   * concurrent requests attempt to release the same held print jobs, only the first request
   * releases them; the duplicates are filtered out of later requests.
   *
   * @param deviceId Ext Device ID
   * @param releasedByUsername The username of the user invoking the operation
   * @param jobEventIds Job IDs
   * @return The jobs released and any error message
   */
  @Override
  public JobReleaseResponse releaseHeldPrintJobs(
      final long deviceId,
      final String releasedByUsername,
      final List<String> jobEventIds) {
    // In 'release any' mode the jobs are charged to the releasing user
    String chargeToUserName = null;
    // The charge-to user is set only in release-any mode with a non-blank releasing user, and it
    // is normalised through the user manager; otherwise it stays null and each job is charged to
    // its own user.
    if (extDeviceIntegrationAPIOperations.isDeviceReleaseAnyEnabled(deviceId)
        && StringUtils.isNotBlank(releasedByUsername)) {
      chargeToUserName = userManager.normaliseNetworkUsername(releasedByUsername);
    }
    logger.debug("Release print jobs for device: {}, user: {} charged to: {}. Job count: {}",
        deviceId, releasedByUsername, chargeToUserName, jobEventIds.size());
    // An empty request returns success with zero jobs before any in-progress entry or target-queue
    // lookup is made.
    if (jobEventIds.isEmpty()) {
      return new JobReleaseResponse(JobReleaseStatus.SUCCESS, 0);
    }

    return releaseUniqueHeldPrintEvents(deviceId, jobEventIds, chargeToUserName, releasedByUsername);
  }

  @VisibleForTesting
  protected JobReleaseResponse startReleasingPrintJobs(final long deviceId, final List<String> jobEventIds,
      @Nullable String chargeToUserName) {
    // Resolves the target queues first, so a device whose configured targets have all been deleted
    // fails with NO_POTENTIAL_REDIRECT_QUEUES before any job is handed to the releaser. A device
    // with no configured targets passes an empty list on instead.
    TargetQueuesResponse tqr = getTargetQueuesForRelease(deviceId);
    if (tqr.isAllDefinedTargetsDeleted()) {
      return new JobReleaseResponse(JobReleaseStatus.NO_POTENTIAL_REDIRECT_QUEUES, 0);
    }

    ReleaseResponse rr =
        deviceJobReleaser.releaseHeldPrintEvents(
            deviceId, jobEventIds, chargeToUserName, tqr.getTargetQueues());
    // The status is built from the event IDs this call actually released, which become the job
    // count for the account-selection message and the candidates for the filter-denied reason.
    JobReleaseResponse jobReleaseResponse = createReleaseStatus(rr, deviceId, jobEventIds);

    // The device release counter is incremented only on full success, by the releaser's job count;
    // partial or failed releases are not counted.
    if (jobReleaseResponse.status.equals(JobReleaseStatus.SUCCESS)) {
      releaseStationStatsCollector.incrementDeviceReleaseCounter(rr.getJobsReleased());
    }
    return jobReleaseResponse;
  }

  private JobReleaseResponse releaseUniqueHeldPrintEvents(final long deviceId, List<String> jobEventIds,
      @Nullable String chargeToUserName, String releasedByUsername) {
    // The key is the releasing username as given, not the normalised one, so two spellings of the
    // same user get separate in-progress sets.
    String releaseInProgressKey = generateCacheKey(releasedByUsername);

    final List<String> releasingJobEventIds = new ArrayList<>();
    // Within one atomic compute, creates the user's set if absent and claims each requested ID
    // that isn't already in it. IDs already claimed by a concurrent request are skipped, and only
    // newly claimed IDs go into releasingJobEventIds. For example, with {A} in progress and a
    // request for [A, B], only B is claimed.
    releasesInProgressByUser.compute(releaseInProgressKey, (key, currentJobEvents) -> {
      if (currentJobEvents == null) {
        currentJobEvents = ConcurrentHashMap.newKeySet();
      }
      for (String jobEventId : jobEventIds) {
        if (currentJobEvents.add(jobEventId)) {
          releasingJobEventIds.add(jobEventId);
        }
      }
      return currentJobEvents;
    });

    // When every requested ID is already being released by another call, this call reports success
    // with the full requested count even though it released nothing itself.
    if (releasingJobEventIds.isEmpty()) {
      logger.debug("All requested jobs are already in-process \u2013 short-circuit.");
      return new JobReleaseResponse(JobReleaseStatus.SUCCESS, jobEventIds.size());
    }

    try {
      logger.debug("Starting print-job release: requested {} jobs; processing {} jobs",
          jobEventIds.size(), releasingJobEventIds.size());
      return startReleasingPrintJobs(deviceId, releasingJobEventIds, chargeToUserName);
    } finally {
      // Runs even when the release throws, removing only the IDs this call claimed so concurrent
      // claims by other calls stay in place; returning null removes the user's key once the set is
      // empty.
      releasesInProgressByUser.computeIfPresent(releaseInProgressKey, (key, jobs) -> {
        releasingJobEventIds.forEach(jobs::remove);
        return jobs.isEmpty() ? null : jobs;
      });
    }
  }

  private String generateCacheKey(String releasedByUsername) {
    // Blank usernames all share the literal key "null", so anonymous releases de-duplicate against
    // each other.
    return StringUtils.isNotBlank(releasedByUsername) ? releasedByUsername : "null";
  }

  /**
   * Release all print jobs for a user.
   *
   * @param deviceId Ext Device ID
   * @param releasedByUsername Username currently logged in on the device
   * @return Print job release response
   */
  @Override
  public JobReleaseResponse releaseAllHeldPrintJobs(long deviceId, String releasedByUsername) {

    // Lists jobs the same way the device listing does, including the in-progress filter, so jobs
    // already being released are not sent again.
    PrintSettingsEditable userEditableState = printSettingsCreator.userEditable(releasedByUsername);
    String usernameForRelease = getUsernameForRelease(deviceId, releasedByUsername);
    List<HeldPrintEvent> events =
        getReleasableHeldEvents(deviceId, releasedByUsername, usernameForRelease, false, userEditableState);

    logger.debug(
        "Release all print jobs for device: {}, user: {}. Job count: {}",
        deviceId,
        releasedByUsername,
        events.size());

    // An empty usernameForRelease means the listing covered all users' jobs; if any of them
    // belongs to someone other than the releasing login, a warning is written to both the server
    // log and the application log before release.
    if (usernameForRelease.isEmpty()
        && !events.isEmpty()
        && events
            .stream()
            .map(HeldPrintEvent::getAssociatedUser)
            .anyMatch(user -> !user.equals(releasedByUsername))) {
      String deviceName = lookupDeviceName(deviceId);
      logger.warn(
          "Releasing other user's jobs on behalf of anonymous login by '{}' on device: '{}'",
          releasedByUsername,
          deviceName);
      applicationLogManager.logWarn(
          this.getClass(),
          "ExtDeviceReleaseAPI.release-other-users-jobs-as-anonymous-login",
          releasedByUsername,
          deviceName);
    }

    // Device config values are compared to "Y" ignoring case; any other value leaves the default
    // off.
    boolean grayscaleDefault =
        extDeviceIntegrationAPIOperations
                .getDeviceConfig(deviceId, "system.print-as-grayscale-by-default")
                .equalsIgnoreCase("Y");
    boolean duplexDefault =
        extDeviceIntegrationAPIOperations
            .getDeviceConfig(deviceId, "system.print-as-duplex-by-default")
            .equalsIgnoreCase("Y");

    // When neither default is on, the updates are empty and updateHeldPrintJobs returns without
    // touching any job.
    PrintSettingUpdates updates = buildPrintSettingUpdates(grayscaleDefault, duplexDefault);
    List<String> jobEventIds = events.stream().map(HeldPrintEvent::getEventID).collect(Collectors.toList());

    // The default settings are applied before release and are not reverted if the release fails,
    // unlike in updateAndReleaseHeldPrintJobs.
    updateHeldPrintJobs(deviceId, releasedByUsername, jobEventIds, updates);
    return releaseHeldPrintJobs(deviceId, releasedByUsername, jobEventIds);
  }

  /**
   * Only settings whose device default is on are added, and each is forced on; settings are never
   * switched off here.
   */
  private PrintSettingUpdates buildPrintSettingUpdates(final boolean grayscaleDefault, final boolean duplexDefault) {
    PrintSettingUpdates.Builder builder = PrintSettingUpdates.builder();
    if (grayscaleDefault) {
      builder.set(PrintSettingType.GRAYSCALE, true);
    }

    if (duplexDefault) {
      builder.set(PrintSettingType.DUPLEX, true);
    }

    return builder.build();
  }

  private String lookupDeviceName(long deviceId) {
    // Falls back to "Unknown" when the device has no definition, so the log messages always get a
    // name.
    return Optional.ofNullable(extDeviceIntegrationAPIOperations.getExtDeviceDefinition(deviceId))
        .map(DeviceDefinition::getUniqueName)
        .orElse("Unknown");
  }

  /**
   * Update print jobs and release them.
   *
   * <p>The only difference between calling this API vs
   * {@link ExtDeviceReleaseAPI#updateHeldPrintJobs(long, String, List, PrintSettingUpdates)} and
   * {@link ExtDeviceReleaseAPI#releaseHeldPrintJobs(long, String, List)} separately,
   * is that this API reverts the print setting changes of the jobs if the release of
   * these jobs is unsuccessful and, of course, that it is done in a single combined operation.
   *
   * @param deviceId Ext Device ID
   * @param releasedByUsername Username of the user that releases the jobs
   * @param jobIds List of job IDs
   * @param settings Print settings
   * @return Result of the release of the print jobs (can be partial)
   */
  public JobReleaseResponse updateAndReleaseHeldPrintJobs(long deviceId, String releasedByUsername,
      List<String> jobIds, PrintSettingUpdates settings) {
    logger.debug("Updating and releasing for device: {}, user: {}, jobs: {}", deviceId,
        releasedByUsername, jobIds.size());

    // Captures the jobs' settings before the update so they can be restored later; IDs that are
    // missing or not releasable are dropped from this snapshot.
    final List<HeldPrintJob> originalJobs = getHeldPrintJobs(deviceId, releasedByUsername, jobIds);

    updateHeldPrintJobs(deviceId, releasedByUsername, jobIds, settings);

    JobReleaseResponse response = releaseHeldPrintJobs(deviceId, releasedByUsername, jobIds);
    // On any status other than SUCCESS, including a partial release, the jobs that can still be
    // found and released are read again and compared against the snapshot.
    if (response.status != JobReleaseStatus.SUCCESS) {
      List<HeldPrintJob> heldPrintJobs = getHeldPrintJobs(deviceId, releasedByUsername, jobIds);
      revertUpdates(deviceId, releasedByUsername, originalJobs, heldPrintJobs);
    }

    return response;

  }

  private List<HeldPrintJob> getHeldPrintJobs(long deviceId, String releasedByUsername,
      List<String> jobIds) {
    // Keeps the order of the given IDs and drops any ID for which getHeldPrintJob returns null.
    return jobIds.stream()
        .map(eventId -> getHeldPrintJob(deviceId, releasedByUsername, eventId))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private void revertUpdates(long deviceId, String username, List<HeldPrintJob> originalJobs,
      List<HeldPrintJob> unreleasedJobs) {
    for (HeldPrintJob unreleasedJob : unreleasedJobs) {
      logger.debug("Checking if updates need to be reverted for device: {}, job: {}", deviceId,
          unreleasedJob);
      // Matches each remaining job to its snapshot by event ID; when no snapshot exists, for
      // example because the job was not releasable before the update, nothing is reverted and an
      // error is logged.
      Optional<HeldPrintJob> originalJob = originalJobs.stream()
          .filter(job -> StringUtils.equals(job.getJobEventId(), unreleasedJob.getJobEventId()))
          .findFirst();
      if (originalJob.isPresent()) {
        PrintSettings previousSettings = originalJob.get().activePrintSettings();
        // Settings are reverted only when they actually changed, and they are restored through
        // updateHeldPrintJob, so the restore is filtered by the same editability rules as the
        // original update.
        if (!unreleasedJob.activePrintSettings().equals(previousSettings)) {
          updateHeldPrintJob(deviceId, username, unreleasedJob.getJobEventId(),
              previousSettings.toUpdates());
        }
      } else {
        logger.error("Failed to find original job {}", unreleasedJob.getJobEventId());
      }
    }
  }

  /**
   * Calculate cost for held print jobs.
   *
   * <p>
   * Given the requested print settings update, this operation will calculate the new cost for
   * each held job.
   *
   * @param deviceId  Ext device ID
   * @param username  Username of the user that will release the jobs
   * @param jobIds    List of job IDs
   * @param settings  Print settings updates
   * @return Sum of cost and savings given the requested updates
   */
  public CostChange calculateHeldPrintJobsCost(long deviceId, String username,
      List<String> jobIds,
      PrintSettingUpdates settings) {
    logger.debug("Requested cost calculation of jobs {} with settings {}", jobIds, settings);
    double cost = 0;
    double savings = 0;
    // Each job is costed with only the updates it allows, then the totals are summed. For example,
    // costs of 0.50 and 0.30 with savings of 0.10 and 0 give a change of 0.80 cost and 0.10
    // savings.
    for (String jobId : jobIds) {
      PrintSettingUpdates allowedUpdates = getAllowedUpdates(deviceId, username, jobId, settings);

      CostChange costChange = printEventUpdater.calculateCostChange(jobId, allowedUpdates);

      cost += costChange.getCost();
      savings += costChange.getSavings();
    }
    return new CostChange(cost, savings);
  }

  /**
   * Update a given print job.
   *
   * @param deviceId Ext Device ID
   * @param jobId  Job ID
   * @param settings Print settings
   */
  public void updateHeldPrintJob(long deviceId, String username, String jobId, PrintSettingUpdates settings) {
    logger.debug("Requested update of job {} with settings {}", jobId, settings);
    // The requested settings are narrowed to those this user may edit on this job; if nothing is
    // left, the job is not updated.
    PrintSettingUpdates allowedUpdates = getAllowedUpdates(deviceId, username, jobId, settings);

    if (allowedUpdates.isEmpty()) {
      logger.debug("No new settings to apply for job id: {}, device: {}", jobId, deviceId);
      return;
    }

    printEventUpdater.update(jobId, allowedUpdates);
  }

  private PrintSettingUpdates getAllowedUpdates(long deviceId, String username, String jobId,
      PrintSettingUpdates settings) {
    // The job must exist and be releasable to work out its editability.
    HeldPrintEvent heldPrintEvent = getHeldPrintEvent(jobId).orElse(null);

    if (heldPrintEvent == null) {
      logger.error("Failed to determine allowed updates for job id: {}, device: {}", jobId,
          deviceId);
      // When the job can't be resolved, the requested settings are returned unfiltered after
      // logging an error.
      return settings;
    }

    PrintEvent internalEvent = heldPrintEvent.getPrintEvent();
    // Uses the job-level editability overload without a precomputed user state, so the user's
    // editability is worked out again for each job.
    PrintSettingsEditable settingsEditable = printSettingsCreator.jobEditable(deviceId, username, internalEvent);
    return settingsEditable.getAllowedUpdates(settings);
  }

  /**
   * Update held jobs for a user. This operation does not release the jobs.
   */
  @Override
  public void updateHeldPrintJobs(long deviceId, String username, List<String> jobIds,
                                  PrintSettingUpdates settings) {

    // An empty update skips the whole loop; a non-empty one is still filtered for each job
    // separately, so some jobs may receive only part of it or none of it.
    if (settings.isEmpty()) {
      logger.debug("No new settings to apply on jobs for device: {}, job count: {}", deviceId,
          jobIds.size());
      return;
    }

    for (String jobId : jobIds) {
      updateHeldPrintJob(deviceId, username, jobId, settings);
    }
  }

  /**
   * SUPPORTS joins an existing transaction if there is one and otherwise runs without one,
   * overriding the class-level default for this read of a setting.
   */
  @Transactional(propagation = Propagation.SUPPORTS)
  public boolean isShowHeldPrintJobAccount() {
    return extDeviceIntegrationAPIOperations.isShowHeldPrintJobAccount();
  }

  /**
   * Same transaction override as isShowHeldPrintJobAccount, for the balance display setting.
   */
  @Transactional(propagation = Propagation.SUPPORTS)
  public boolean isShowHeldPrintJobAccountBalance() {
    return extDeviceIntegrationAPIOperations.isShowHeldPrintJobAccountBalance();
  }

  private List<HeldPrintJob> createHeldPrintJobs(long deviceId, String userName,
      List<HeldPrintEvent> events,
      PrintSettingsEditable userEditableState, int offset, final int limit) {
    // Every filtered event is converted, with its locale formatting and editability checks, before
    // the offset and limit are applied, so the cost of a page grows with the total number of jobs.
    Locale locale = extDeviceIntegrationAPIOperations.getUserLocale(deviceId);
    List<HeldPrintJob> jobs = events
        .stream()
        .map(event -> createHeldPrintJob(deviceId, userName, event, locale, userEditableState))
        .collect(Collectors.toList());
    return ListUtils.applyOffsetAndLimit(jobs, offset, limit);
  }

  private String getUsernameForRelease(long deviceId, String userName) {
    String jobsForUserName = userName;

    // An empty username widens the held-job query to all users; release-any mode takes priority
    // over the auto-login check, which is then not evaluated at all.
    if (extDeviceIntegrationAPIOperations.isDeviceReleaseAnyEnabled(deviceId)) {
      logger.debug("Device '{}' in 'release any' mode, return all jobs.", deviceId);
      jobsForUserName = "";
    } else if (allowAccessToReleaseAnyByAnonymousLogin(deviceId)) {
      logger.debug(
          "Device '{}' in auto-login mode, so return all held jobs, not just for user '{}'.",
          deviceId, userName);

      jobsForUserName = "";
    }
    return jobsForUserName;
  }

  private boolean allowAccessToReleaseAnyByAnonymousLogin(final long deviceId) {
    // "Y", matched ignoring case, allows anonymous release-any access when auto-login is on; any
    // other value refuses it.
    final boolean allowReleaseAnyAnonymous = extDeviceIntegrationAPIOperations
        .getDeviceConfig(deviceId, "system.release-any-as-anonymous")
        .equalsIgnoreCase("Y");

    final boolean enableAutoLogin = extDeviceIntegrationAPIOperations
        .getAuthenticationOptions(deviceId)
        .isEnableAutoLogin();

    // When auto-login is on but anonymous release-any is refused, both logs record the block and
    // the normal per-user listing is used. With auto-login off it returns false silently, whatever
    // the config says. The block is logged again on each call that reaches this check.
    if (enableAutoLogin && !allowReleaseAnyAnonymous) {
      logger
          .info("Anonymous access to 'release-any' print jobs is disabled in auto-login mode for device: {}",
              deviceId);
      applicationLogManager.logInfo(this.getClass(),
          "ExtDeviceReleaseAPI.release-other-users-jobs-as-anonymous-login-blocked",
          lookupDeviceName(deviceId));

      return false;
    } else {
      return enableAutoLogin;
    }
  }

  private HeldPrintJob createHeldPrintJob(long deviceId, String username, final HeldPrintEvent event, final Locale locale,
      final PrintSettingsEditable userEditableState) {
    PrintEvent internalPrintEvent = event.getPrintEvent();

    // The original settings and cost come from the underlying print event, while the modified ones
    // come from the held event, which carries any pending updates.
    PrintSettings originalSettings = internalPrintEvent.toPrintSettings();
    Cost originalCost =
        Cost.of(internalPrintEvent.getCost(),
            creditUtilities.formatCost(internalPrintEvent.getCost(), locale));
    PrintedTime printedTime =
        PrintedTime.of(event.getEventTime(), getRelativeTimeSpanString(event.getEventTime(), locale));

    PrintSettings modifiedSettings = null;
    Cost modifiedCost = null;
    // Modified settings and cost are reported only when updates exist and actually change the
    // settings; updates that match the original leave both as null, so the job shows as
    // unmodified.
    if (event.getPrintSettingUpdates().isPresent()) {
      modifiedSettings = event.toPrintSettings();
      if (modifiedSettings.equals(originalSettings)) {
        modifiedSettings = null;
      } else {
        modifiedCost =
            Cost.of(event.getCost(), creditUtilities.formatCost(event.getCost(), locale));
      }
    }

    String description = getJobDescription(event,locale);
    String printedByUsername = event.getAssociatedUser();
    String serverName = event.getServerName();
    String printerName = event.getPrinterName();
    // Editability is derived from the user-level state passed in, so one listing computes the user
    // part only once.
    PrintSettingsEditable settingsEditable = printSettingsCreator.jobEditable(deviceId, username, internalPrintEvent, userEditableState);

    return new HeldPrintJob(
        event.getEventID(),
        event.getDocumentName(),
        description,
        event.getJobSourceName(),
        printedByUsername,
        event.getTotalPages(),
        serverName + "\\" + printerName,
        printedTime,
        originalSettings,
        originalCost,
        settingsEditable,
        modifiedSettings,
        modifiedCost);
  }

  /**
   * A blank charge-to user, as happens outside release-any mode, keeps the user who printed the
   * job.
   */
  private String getAssociatedUserAtRelease(HeldPrintEvent heldPrintEvent, @Nullable String chargeToUsername) {
    return StringUtils.isBlank(chargeToUsername) ? heldPrintEvent.getAssociatedUser() : chargeToUsername;
  }

  private String getJobDescription(final HeldPrintEvent event, final Locale locale) {
    List<String> descriptions = new ArrayList<>();
    // A job without an account leads its description with the account-selection-required text.
    if (!event.isAccountAssigned()) {
      descriptions.add(Messages.getString(this.getClass(), locale, "ExtDeviceReleaseAPI.job-description.account-selection-required"));
    }

    // The singular message is used only for exactly one copy; 0 or 2 or more use the plural, with
    // the count passed as the argument.
    String copiesString =
        Messages.getString(
            this.getClass(),
            locale,
            event.getCopies() == 1
                ? "ExtDeviceReleaseAPI.copy"
                : "ExtDeviceReleaseAPI.copies",
            Integer.toString(event.getCopies()));
    String duplexModeString =
        Messages.getString(
            this.getClass(),
            locale,
            event.isDuplex()
                ? "ExtDeviceIntegrationAPI.scan.settings.DuplexModeEnum.ENABLED"
                : "ExtDeviceIntegrationAPI.scan.settings.DuplexModeEnum.DISABLED");
    String colorModeString =
        Messages.getString(
            this.getClass(),
            locale,
            event.isGrayScale()
                ? "ExtDeviceIntegrationAPI.scan.settings.ColorModeEnum.GRAYSCALE"
                : "ExtDeviceIntegrationAPI.scan.settings.ColorModeEnum.COLOR");
    // The paper size name is appended as stored, without localisation. For example, an unassigned
    // two-copy duplex grayscale job gives its four localised parts and the paper size name joined
    // by ", ".
    descriptions.addAll(Arrays.asList(copiesString, duplexModeString, colorModeString, event.getPaperSizeName()));

    return StringUtils.join(descriptions, ", ");
  }

  private String getRelativeTimeSpanString(final Date date, final Locale locale) {
    // PrettyTime formats the time relative to now in the given locale, such as "5 minutes ago" for
    // English.
    return new PrettyTime(locale).format(date);
  }

  @Nullable
  private String[] getAssociatedPrinters(long deviceId) {
    // The device ID is looked up as a printer record; a missing record yields an empty array,
    // which the caller treats as "no associated printers".
    Printer dev = printerManager.getPrinterById(deviceId);
    if (dev == null) {
      return new String[0];
    }

    List<Long> assocIds = dev.getExtDeviceAssociatedPrinterIds();
    // No associated IDs yields null rather than an empty array, and the caller handles the two
    // differently.
    if (assocIds.isEmpty()) {
      return null;
    }

    PrinterFilter filter = new PrinterFilter();
    filter.setPrinterList(assocIds);

    // Associated printers that are themselves external devices are left out; if all of them are,
    // the result is an empty array.
    List<BasicPrinter> printers = printerManager.findBasicPrinters(filter, null, false, -1, -1);
    return printers
        .stream()
        .filter(printer -> !printer.isExternalDevice())
        .map(printer -> printer.getServerName() + "\\" + printer.getPrinterName())
        .toArray(String[]::new);
  }

  private TargetQueuesResponse getTargetQueuesForRelease(final long deviceId) {
    List<String> targetPrintersAsStrings = new ArrayList<>();

    Printer dev = printerManager.getPrinterById(deviceId);
    // A device with no printer record throws IllegalStateException here rather than returning an
    // error status.
    Preconditions.checkState(dev != null, "Target queue does not exist: %s", deviceId);

    List<Long> targetIds = dev.getExtDeviceReleasesOnIds();
    // Target IDs that no longer resolve or are marked deleted are skipped with a debug log, and
    // the remaining ones are passed on by display name.
    for (Long targetID : targetIds) {
      Printer targetPrinter = printerManager.getPrinterById(targetID);
      if (targetPrinter != null && !targetPrinter.isDeleted()) {
        targetPrintersAsStrings.add(targetPrinter.getDisplayName());
      } else {
        logger.debug("Unknown or invalid device target printer with ID: {}", targetID);
      }
    }
    // Signals the error only when targets were configured and none survived. For example, targets
    // 7 and 9, both deleted, give true with an empty list, while no targets at all gives false
    // with an empty list.
    if (targetPrintersAsStrings.isEmpty() && !targetIds.isEmpty()) {
      logger.debug("This device defined target printers that no longer exist. Signal release error.");
      return new TargetQueuesResponse(true, targetPrintersAsStrings);
    } else {
      return new TargetQueuesResponse(false, targetPrintersAsStrings);
    }

  }

  /**
   * Carries the resolved target queue names and whether every configured target has been deleted,
   * as produced by getTargetQueuesForRelease.
   */
  private static class TargetQueuesResponse {
    private final boolean _allDefinedTargetsDeleted;
    private final List<String> _targetQueues;

    TargetQueuesResponse(boolean allDefinedTargetsDeleted, List<String> targetQueues) {
      _allDefinedTargetsDeleted = allDefinedTargetsDeleted;
      _targetQueues = targetQueues;
    }

    boolean isAllDefinedTargetsDeleted() {
      return _allDefinedTargetsDeleted;
    }

    List<String> getTargetQueues() {
      return _targetQueues;
    }
  }

  private JobReleaseResponse createReleaseStatus(final ReleaseResponse response,
      final long deviceId,
      List<String> jobs) {
    int jobsReleased = response.getJobsReleased();
    ReleaseResponse.ErrorType errorType = response.getErrorType();
    JobReleaseResponse.JobReleaseErrorInfo jobErrorInfo = response.getErrorInfo();
    // A null error type means success, whatever number of jobs the releaser reports.
    if (errorType == null) {
      return new JobReleaseResponse(JobReleaseStatus.SUCCESS, jobsReleased);
    }

    JobReleaseStatus jobReleaseStatus = mapReleaseErrorTypeToJobReleaseStatus(errorType);
    Locale locale = extDeviceIntegrationAPIOperations.getUserLocale(deviceId);

    // A queue error with error details gets the printer status's own localised message, sized by
    // the job count, and passes the details on to the device. Without details it falls through to
    // the switch and gets no message.
    if (jobReleaseStatus == JobReleaseStatus.QUEUE_IN_ERROR && jobErrorInfo != null) {
      return new JobReleaseResponse(jobReleaseStatus, jobsReleased,
          jobErrorInfo.getPrinterStatus().getLocalizedMessage(locale, jobs.size()), jobErrorInfo);

    }

    String message;
    switch (jobReleaseStatus) {
      case FILTER_RESTRICTION:
        // Uses the first non-blank denied reason from the release script among the jobs, in
        // request order, and otherwise a generic localised message.
        message = getFilterRestrictionMessage(jobs, deviceId, locale);
        break;
      case ACCOUNT_SELECTION_REQUIRED:
        // The plural message is chosen when more than one job was in this release attempt.
        message = Messages.getString(this.getClass(), locale,
            jobs.size() > 1 ? "ExtDeviceReleaseAPI.release-error.account-selection-required.multiple-jobs"
                : "ExtDeviceReleaseAPI.release-error.account-selection-required.single-job");
        break;
      // NO_CREDIT and NO_POTENTIAL_REDIRECT_QUEUES from the releaser get no message.
      default:
        message = null;
        break;
    }
    return new JobReleaseResponse(jobReleaseStatus, jobsReleased, message);
  }

  private String getFilterRestrictionMessage(List<String> eventIds, long deviceId, Locale locale) {
    // Asks the script manager for a reason for each job in turn and stops at the first non-blank
    // one; the default message is built whether it is needed or not.
    return eventIds.stream()
            .map(eventId ->  extDeviceReleaseScriptManager.getDeniedReason(deviceId, eventId))
            .filter(StringUtils::isNotBlank)
            .findFirst().orElse(Messages.getString(this.getClass(), locale,
                    "ExtDeviceReleaseAPI.error-filter-restriction"));
  }

  /**
   * Maps each of the five known release error types to its device status; any other type throws.
   */
  private static JobReleaseStatus mapReleaseErrorTypeToJobReleaseStatus(
      ReleaseResponse.ErrorType errorType) {
    JobReleaseStatus jobReleaseStatus;
    switch (errorType) {
      case FilterRestriction:
        jobReleaseStatus = JobReleaseStatus.FILTER_RESTRICTION;
        break;
      case NoPotentialRedirectQueues:
        jobReleaseStatus = JobReleaseStatus.NO_POTENTIAL_REDIRECT_QUEUES;
        break;
      case NotEnoughCredit:
        jobReleaseStatus = JobReleaseStatus.NO_CREDIT;
        break;
      case QueueInError:
        jobReleaseStatus = JobReleaseStatus.QUEUE_IN_ERROR;
        break;
      case AccountSelectionRequired:
        jobReleaseStatus = JobReleaseStatus.ACCOUNT_SELECTION_REQUIRED;
        break;
      default:
        throw new MatchException(null, null);
    }
    return jobReleaseStatus;
  }
}
