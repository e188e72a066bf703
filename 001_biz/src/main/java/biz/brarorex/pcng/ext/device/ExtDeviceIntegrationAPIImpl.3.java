package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.ironbark.IronbarkIntegration;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.ext.device.CopyJobDetails;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.TransactionUserAccountDetails;
import com.papercut.server.lang.service.ServiceException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {
	private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);


	// =======================================
	// External dependencies
	// =======================================

	private PrintStatisticsUpdater printStatisticsUpdater;

	private ConfigManager configManager;

	private AccountManager accountManager;

	private UserCoordinator userCoordinator;

	private UserManager userManager;

	private CreditUtilities creditUtilities;

	private ApplicationEventPublisher applicationEventPublisher;

	private CreditSourceManager creditSourceManager;

	private JobEventManager jobEventManager;

	private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;

	private IronbarkIntegration ironbarkIntegration;
	
	private ExtDeviceJobScriptManager extDeviceJobScriptManager;

	/**
	 * Per-device transaction history keyed by device id. Every read and write happens while
	 * holding this map's own monitor, which also covers the per-device caches inside it.
	 */
	private final HashMap<Long, TransactionCache> _deviceTxnHistory = Maps.newHashMap();


	/**
	 * One escrow transaction's user and account details. A null completion time means the
	 * transaction is still open and matches any later lookup time.
	 */
	private static class TransactionRecord implements Serializable {
		private static final long serialVersionUID = -3646035810534654525L;

		private TransactionUserAccountDetails _details;
		@Nullable
		private Long _completionTime;

		TransactionRecord(TransactionUserAccountDetails details, @Nullable Long completionTime) {
			_details = details;
			_completionTime = completionTime;
		}

		TransactionRecord(TransactionUserAccountDetails details) {
			this(details, null);
		}

		@Override
		public String toString() {
			ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this)
					.append("details", _details)
					.append("completionTime", _completionTime);
			return tsb.toString();
		}

		public TransactionUserAccountDetails getDetails() {
			return _details;
		}

		public void setDetails(TransactionUserAccountDetails details) {
			_details = details;
		}

		@Nullable
		public Long getCompletionTime() {
			return _completionTime;
		}

		public void setCompletionTime(@Nullable Long completionTime) {
			_completionTime = completionTime;
		}
	}

	// =======================================
	// Business Methods
	// =======================================

	private void chargeDeviceUsage(final Date usageDate, final long deviceId, final String username,
	                               @Nullable final Long sharedAccountId, final List<Account> chargedAccounts,
	                               @Nullable final String documentNameOverride, final double costOverride, @Nullable final String comment,
	                               @Nullable final Boolean invoicedIn, final List<? extends JobDetails> jobDetails) {
		User user = userManager.getUser(username);
		if (user == null) {
			throw new ServiceException("User does not exist: " + username);
		}

		Printer device = extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);

		Account associatedAccount = findAssociatedAccount(user, sharedAccountId, chargedAccounts);
		Account dbChargedAccount = findChargedAccount(user, associatedAccount, chargedAccounts);

		// Invoicing follows the associated account, not the account recorded as charged.
		boolean invoiced = isAccountInvoiced(invoicedIn, associatedAccount);

		Set<ExtDeviceFunction> deviceFunctions = device.getExtDeviceFunctions();
		List<PrinterUsageLog> usageLogs = new ArrayList<>(10);

		List<String> usageType = new ArrayList<>(3);

		if (deviceFunctions.contains(ExtDeviceFunction.COPIER)) {
			usageLogs.addAll(buildPrintLogsFromCopyDetails(
					usageDate, device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails
			));
			if (!usageLogs.isEmpty()) {
				usageType.add("copy");
			}
		}

		if (deviceFunctions.contains(ExtDeviceFunction.SCANNER)) {
			var oldSize = usageLogs.size();
			usageLogs.addAll(buildPrintLogsFromScanDetails(
					usageDate, device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails
			));
			// The usage type is listed only when this builder added at least one log. Copy can
			// test emptiness because it runs first.
			if (oldSize < usageLogs.size()) {
				usageType.add("scan");
			}
		}

		if (deviceFunctions.contains(ExtDeviceFunction.FAX)) {
			var oldSize = usageLogs.size();
			usageLogs.addAll(buildPrintLogsFromFaxDetails(
					usageDate, device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails
			));
			if (oldSize < usageLogs.size()) {
				usageType.add("fax");
			}
		}

		double balBefore = accountManager.getTotalBalance(chargedAccounts);

		double totalCost = 0;
		int totalPages = 0;
		int colorPages = 0;
		boolean isDuplex = false;
		String paperSize = "";

		for (PrinterUsageLog log : usageLogs) {
			totalCost += log.getUsageCost();
			totalPages += log.getTotalPages();
			colorPages += log.getTotalColorPages();
			isDuplex |= log.isDuplex();
			var psEnum = log.getPaperSize();
			if (psEnum != null) {
				String ps = psEnum.toString();
				// Paper size stays empty until the first log with a known size. It becomes "mixed"
				// as soon as two sizes differ and then stays "mixed". For example, A4, A4, Letter
				// gives "mixed". Logs with a null size are ignored.
				if (paperSize.isEmpty()) {
					paperSize = ps;
				} else if (!paperSize.equals("mixed")) {
					if (!paperSize.equals(ps)) {
						paperSize = "mixed";
					}
				}
			}
		}

		// Adjust the prices if required:
		if (costOverride >= 0 && !usageLogs.isEmpty() && creditUtilities.compareCredit(costOverride, totalCost) != 0) {
			// A negative override means no override. The override is skipped when there are no
			// logs, which also keeps the per-log division non-zero. It runs before the job
			// scripts, so a script cost override replaces the scaled cost.
			chargeDeviceUsageWithCostOverride(costOverride, usageLogs, totalCost);
		}
		
		long userId = user.getId();
		// Get the job cost and charge for the usage
		for (PrinterUsageLog log : usageLogs) {
			// First initialise the job scripts
			initialiseJobScriptsAndRunJobHooks(deviceId, userId, log);
			// Finally we perform overrides on the log.
			performJobScriptOverrides(deviceId, userId, log);
		}

		// re-caluclate total cost:
		totalCost = 0;
		for (PrinterUsageLog log : usageLogs) {
			totalCost += log.getUsageCost();
		}

		logger.debug("Total job cost: {}", totalCost);

		// The charge and low-balance notification run even if the top-up throws. In that case the
		// exception still propagates afterwards, and the events below and the recent-account save
		// are skipped.
		try {
			Map<String, String> usageDetails = new HashMap<>();
			// Joined in copy, scan, fax order, for example "copy,scan".
			usageDetails.put("usage-type", String.join(",", usageType));
			usageDetails.put("already-completed", Boolean.toString(true));
			usageDetails.put("printer-name", device.getPrinterName());
			usageDetails.put("server-name", device.getServerName());
			usageDetails.put("pages", Integer.toString(totalPages));
			usageDetails.put("color-pages", Integer.toString(colorPages));
			usageDetails.put("duplex", Boolean.toString(isDuplex));
			usageDetails.put("paper-size", paperSize);
			creditSourceManager.performAccountTopupIfRequired(user.getUserName(), chargedAccounts, totalCost, usageDetails);
		} finally {
			// Charge for usage
			chargeDeviceUsage(chargedAccounts, user, device, usageLogs);

			double balAfter = accountManager.getTotalBalance(chargedAccounts);
			Map<String, Object> notificationData = new HashMap<>();
			notificationData.put("balance", balAfter);

			logger.debug("Notifying user {} about new balance if required (was: {}; now: {})...",
					user.getUserName(), balBefore, balAfter);
			accountManager.sendLowBalanceNotificationIfRequired(
					balBefore, balAfter, chargedAccounts, user, null, null, notificationData
			);
		}

		if (ironbarkIntegration.isEnabled()) {
			applicationEventPublisher.publishEvent(Events.IronbarkExporterExtDeviceEvent.using(usageLogs));
		}

		DataExportEventHandler.neverThrow(() -> {
			logger.debug("Data Export: called from ExtDeviceIntegrationAPIImpl");
			applicationEventPublisher.publishEvent(DataExportEvents.DeviceUsageLogEvent.using(usageLogs));
		}, logger);

		// Device usage has completed, so publish a toner update for the device.
		applicationEventPublisher.publishEvent(Events.PrinterTonerUpdate.onPrinter(device, false));

		// The associated account, not the charged account, is saved as the user's recent account.
		userManager.saveRecentAccount(user, associatedAccount);
	}
	
	private void performJobScriptOverrides(final long deviceId, final long userId, final PrinterUsageLog usageLog)  {
		Optional.ofNullable(extDeviceJobScriptManager.getJobCostOverride(deviceId, userId, usageLog))
				.ifPresent(usageLog::setCosts);
		Optional.ofNullable(extDeviceJobScriptManager.getJobComment(deviceId, userId, usageLog))
				.ifPresent(newComment -> usageLog.setComment(
						StringUtils.trimToEmpty(usageLog.getComment()) + " " + StringUtils.trimToEmpty(newComment)));
	}

	private void chargeDeviceUsageWithCostOverride(final double costOverride, final List<PrinterUsageLog> usageLogs, final double totalCost) {
		logger.debug("Cost override differs from calculated cost.  Adjustment required. Override: {} Calculated: {}",
				costOverride, totalCost);

		// A zero calculated total cannot be scaled, so the override is split evenly. For example,
		// 3.00 over 2 logs gives 1.50 each.
		if (creditUtilities.compareCredit(totalCost, 0) == 0) {
			// User wants to override a job that doesn't require any cost.
			double jobCost = costOverride / usageLogs.size();
			for (PrinterUsageLog log : usageLogs) {
				log.setCosts(jobCost);
			}
		} else {
			// Proportional scaling keeps each log's share. For example, logs of 1.00 and 3.00
			// (total 4.00) with an override of 2.00 give a factor of 0.5, producing 0.50 and 1.50.
			double adjustmentFactor = costOverride / totalCost;
			for (PrinterUsageLog log : usageLogs) {
				double newCost = log.getUsageCost() * adjustmentFactor;
				log.setCosts(newCost);
			}
		}
	}

	private Account findAssociatedAccount(final User user, @Nullable final Long sharedAccountId, final List<Account> chargedAccounts) {
		Account associatedAccount;
		if (sharedAccountId != null) {
			// Throws on an empty charged-account list. When the first charged account already has
			// the shared id, it is used without a lookup.
			if (chargedAccounts.getFirst().getId() == sharedAccountId) {
				associatedAccount = chargedAccounts.getFirst();
			} else {
				Account sharedAccount = accountManager.getAccountById(sharedAccountId);
				// The id must resolve to an existing shared account, or the charge fails.
				if (sharedAccount != null && sharedAccount.isSharedAccount()) {
					associatedAccount = sharedAccount;
				} else {
					throw new ServiceException("Unable to charge copier usage.  Unknown shared account with id: " + sharedAccountId);
				}
			}
		} else {
			associatedAccount = user.getBuiltInUserAccount();
		}
		return associatedAccount;
	}

	/**
	 * A personal associated account is charged directly. Otherwise the first charged account is
	 * used if it is shared, and the user's built-in account is the fallback.
	 */
	private Account findChargedAccount(final User user, final Account associatedAccount, final List<Account> chargedAccounts) {
		Account dbChargedAccount;
		if (associatedAccount.isAnyUserPersonalAccount()) {
			dbChargedAccount = associatedAccount;
		} else if (chargedAccounts.getFirst().isSharedAccount()) {
			dbChargedAccount = chargedAccounts.getFirst();
		} else {
			dbChargedAccount = user.getBuiltInUserAccount();
		}
		return dbChargedAccount;
	}

	private void chargeDeviceUsage(final List<Account> chargedAccounts, final User user, final Printer device,
	                               final List<PrinterUsageLog> usageLogs) {
		if (!usageLogs.isEmpty()) {

			int copyPages = 0;
			int copySheets = 0;
			double copyCosts = 0;
			int copyJobs = 0;

			// Anonymization and statistics run only on the primary server. Charging happens on
			// every server.
			boolean isPrimary = ServerConfig.getInstance().getServerType().isPrimary();

			for (PrinterUsageLog usageLog : usageLogs) {
				jobEventManager.chargeForUsage(chargedAccounts, usageLog);

				if (isPrimary) {
					ServiceUtils.performJobAnonymizationIfRequired(configManager, userManager, userCoordinator, usageLog);
				}

				if (PrintJobType.COPY.equals(usageLog.getJobType())) {
					copyPages += usageLog.getTotalPages();
					copySheets += usageLog.getTotalSheets();
					copyCosts += usageLog.getUsageCost();
					copyJobs++;
				}
			}

			if (isPrimary) {
				// Copy logs add page, sheet and cost statistics. Usage with no copy logs only
				// records device activity.
				if (copyJobs > 0) {
					printStatisticsUpdater.addPrintStatistics(Optional.of(user).map(User::getUserName),
							Optional.of(device.getId()),
							Optional.empty(),
							Optional.empty(),
							Optional.empty(),
							copyPages,
							copySheets,
							copyCosts,
							copyJobs);
				} else {
					printStatisticsUpdater.addDeviceActivity(Optional.of(user).map(User::getUserName),
							Optional.of(device.getId()),
							Optional.empty());
				}
			}
		}
	}

	private void recordBeginTransaction(EscrowTransactionDetailsImpl txn) {
		synchronized (_deviceTxnHistory) {
			TransactionCache cache = _deviceTxnHistory.computeIfAbsent(txn.getDeviceId(),
					k -> new TransactionCache());

			cache.put(txn.getStartTime(), new TransactionRecord(
					new TransactionUserAccountDetails(txn.getUserName(), txn.getSharedAccountId())
					));
		}
	}

	private void recordCompleteTransaction(final EscrowTransactionDetailsImpl txn, final double costOverride,
	                                       @Nullable final String comment, @Nullable final Boolean invoiced, final long completionTime) {
		synchronized (_deviceTxnHistory) {
			TransactionCache cache = _deviceTxnHistory.computeIfAbsent(txn.getDeviceId(),
					k -> new TransactionCache());

			TransactionUserAccountDetails details = new TransactionUserAccountDetails(
					txn.getUserName(), txn.getSharedAccountId(), costOverride, comment, invoiced);

			// A completion may arrive without a recorded begin. In that case the record is created
			// here. Otherwise the existing record's details are replaced and its completion time
			// set.
			TransactionRecord record = cache.get(txn.getStartTime());
			if (record == null) {
				record = new TransactionRecord(details, completionTime);
				cache.put(txn.getStartTime(), record);
			} else {
				record.setDetails(details);
				record.setCompletionTime(completionTime);
			}
		}
	}

	/**
	 * Returns the most recent transaction on the device that began strictly before the given time
	 * and had not completed at or before it. For example, a transaction from 100 to 200 matches a
	 * query at 150, is skipped at 200 (too early), and is skipped at 100 (began too late). Returns
	 * null when nothing matches.
	 */
	@Override
	@Nullable
	public TransactionUserAccountDetails getTransactionUserAccountDetails(long deviceId, long time) {
		logger.debug("Searching for transaction on device {} at {}...",
				deviceId, new Date(time));

		synchronized (_deviceTxnHistory) {
			TransactionCache cache = _deviceTxnHistory.get(deviceId);
			if (cache != null) {
				// We need to visit the set in descending order.  So build a sorted
				// list of keys.
				List<Long> beginTimes = cache.getBeginTimes();
				// Sorted ascending and walked from the end so the latest begin time is tried
				// first.
				Collections.sort(beginTimes);
				for (int index = beginTimes.size() - 1; index >= 0; --index) {
					Long beginTime = beginTimes.get(index);
					if (beginTime != null) {
						if (beginTime < time) {
							TransactionRecord record = cache.get(beginTime);
							// A begin time listed without a record throws IllegalStateException
							// rather than returning null.
							Preconditions.checkState(record != null,
									"Unable to find transaction record in cache started at: %s", new Date(beginTime));

							Long completionTime = record.getCompletionTime();
							if (completionTime != null && completionTime <= time) {
								logger.debug("Transaction {} to {} too early",
										new Date(beginTime), new Date(completionTime));
								continue;
							}

							TransactionUserAccountDetails result = record.getDetails();
							logger.debug("Found transaction {} to {} ({}/{})",
									new Date(beginTime),
									completionTime == null ? "now" : new Date(completionTime),
									result.getUserName(), result.getSharedAccountId());

							return result;
						}
						logger.debug("Transaction {} began too late", new Date(beginTime));
					}
				}
			}
		}

		return null;
	}


	/**
	 * The caller's choice is honoured only when the account is shared, its option is
	 * USER_CHOICE_ON or USER_CHOICE_OFF, and a choice was given. Otherwise only ALWAYS_INVOICE and
	 * USER_CHOICE_ON invoice. Personal accounts always invoice.
	 */
	@Override
	public boolean isAccountInvoiced(@Nullable Boolean invoicedFromUser, Account associatedAccount) {
		boolean invoiced;

		if (associatedAccount.isSharedAccount()) {
			AccountInvoiceOption invOption = associatedAccount.getInvoicing();

			if (invoicedFromUser == null ||
					!(invOption == AccountInvoiceOption.USER_CHOICE_ON || invOption == AccountInvoiceOption.USER_CHOICE_OFF)) {
				invoiced = invOption == AccountInvoiceOption.ALWAYS_INVOICE ||
						invOption == AccountInvoiceOption.USER_CHOICE_ON;
			} else {
				invoiced = invoicedFromUser;
			}
		} else {
			// A personal account is always invoiced.
			invoiced = true;
		}
		return invoiced;
	}

	@Override
	public boolean isSharedAccountInvoiced(@Nullable Boolean invoicedFromUser, long sharedAccountId) {
		Account sharedAccount = accountManager.getAccountById(sharedAccountId);
		// An unknown shared account id is treated as invoiced.
		if (sharedAccount == null) {
			logger.debug("Could not find shared account for invoicing: {}", sharedAccountId);
			// Assume it is invoiced.
			return true;
		}
		return isAccountInvoiced(invoicedFromUser, sharedAccount);
	}

	private List<PrinterUsageLog> buildPrintLogsFromCopyDetails(Date usageDate, Printer device, User user,
	                                                             Account chargedAccount, Account associatedAccount, @Nullable String documentNameOverride,
	                                                             @Nullable String comment, boolean invoiced, List<? extends JobDetails> jobDetails) {
		Map<Pair<PaperSizeEnum, Boolean>, PrinterUsageLog> printLogs = new HashMap<>();

		for (JobDetails jd : jobDetails) {
			if (jd instanceof CopyJobDetails cd) {
				logger.debug("Copy job details are: {}", cd);

				// Entries with zero or negative pages produce no log and no charge.
				if (cd.getPages() <= 0) {
					continue;
				}

				var paperSize = PaperSizeEnum.findMatchingSize(cd.getPaperSize());

				// We only allow common paper sizes - any other size will be mapped to
				// our default value.
				if (paperSize == PaperSizeEnum.CUSTOM) {
					paperSize = PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault());
				}

				// Jobs are grouped into one usage log per paper size and duplex setting.
				var key = Pair.from(paperSize, cd.isDuplex());
				// Entries with the same paper size and duplex setting are merged into one log.
				// Colour pages are added only for non-grayscale entries. The grayscale flag stays
				// true only while the whole group has no colour pages. Sheets and duplex pages are
				// computed per entry and summed.
				PrinterUsageLog existing = printLogs.get(key);
				if (existing == null) {
					PrinterUsageLog usageLog = PrinterUsageLog.forCopyJob(device, user, chargedAccount,
							associatedAccount, usageDate,
							true, comment, invoiced,
							1);
					usageLog.setPaperSize(paperSize, cd.isDuplex());
					// The cost is set only after grouping, from the merged totals.
					usageLog.setOriginalUsageCost(0);
					usageLog.resolveDocumentName(documentNameOverride, ExtDeviceUtils::getCopyDocumentName);
					// Now set the color pages and grayscale attribute
					usageLog.setColorPagesEstimated(false);
					usageLog.setTotalColorPages(cd.isGrayScale() ? 0 : cd.getPages());
					usageLog.setTotalPages(cd.getPages());
					usageLog.setTotalSheets(ServiceUtils.calculatePrintJobSheets(cd.getPages(), 1, cd.isDuplex()));
					usageLog.setDuplexPages(ServiceUtils.calculateDuplexPages(cd.getPages(), 1, cd.isDuplex()));
					usageLog.setGrayScale(usageLog.getTotalColorPages() == 0);

					logger.debug("new job usage log details are: {}", usageLog);
					printLogs.put(key, usageLog);
				} else {
					if (!cd.isGrayScale()) {
						existing.setTotalColorPages(existing.getTotalColorPages() + cd.getPages());
					}
					existing.setTotalPages(existing.getTotalPages() + cd.getPages());
					existing.setGrayScale(existing.getTotalColorPages() == 0);
					existing.setTotalSheets(
							existing.getTotalSheets() +
									ServiceUtils.calculatePrintJobSheets(cd.getPages(), 1, cd.isDuplex()));
					existing.setDuplexPages(
							existing.getDuplexPages() +
									ServiceUtils.calculateDuplexPages(cd.getPages(), 1, cd.isDuplex()));
					logger.debug("updated existing usage log: {}", existing);
				}
			}
		}

		for (PrinterUsageLog log : printLogs.values()) {
			double cost = calculateCopyCostFromPrintLog(log, device, user);
			log.setCosts(cost);
		}

		// HashMap order is arbitrary, so logs are sorted by paper size and then duplex to give a
		// stable charging order.
		var r = new ArrayList<>(printLogs.values());
		r.sort((o1, o2) -> {
			CompareToBuilder ctb = new CompareToBuilder();

			ctb.append(o1.getPaperSize(), o2.getPaperSize());
			ctb.append(o1.isDuplex(), o2.isDuplex());

			return ctb.toComparison();
		});

		return r;
	}
}
