/*
 * Settles escrow transactions opened for external devices such as copiers, scanners and fax units,
 * and checks value-loader devices before credit is added to a user. Pending transactions live in
 * two in-memory maps, one keyed by transaction id and one by device id, and both are guarded by
 * locking the id map; completing a transaction removes it from both. Completion resolves the user,
 * device and accounts, builds usage logs for each device function, rescales their costs to match
 * any override, refunds the escrowed amount, tops up and charges the accounts, and records copy
 * statistics. Copier completion first turns per-price-line page counts into copy details, and
 * cancelling runs the same completion with no jobs and no override, so no usage is charged.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.impl.ServiceBase;
import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.tuple.Pair;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContextAware;

public class ExtDeviceIntegrationAPIImpl extends ServiceBase implements
		ExtDeviceIntegrationAPI, ApplicationContextAware {

	
	private final static Log logger = LogFactory.getLog(ExtDeviceIntegrationAPIImpl.class);
	
	/**
	 * Pending escrow transactions keyed by transaction id. Code synchronizes on this map, and that
	 * lock also guards _deviceEscrowTxnMap, so both maps must be changed together inside it.
	 */
	private final Map<String,EscrowTransactionDetailsImpl> _pendingEscrowTxns = new HashMap<String, EscrowTransactionDetailsImpl>();
	/**
	 * The same transaction details keyed by device id; in this class they are only removed, always
	 * while holding the lock on _pendingEscrowTxns.
	 */
	private final Map<Long, EscrowTransactionDetailsImpl> _deviceEscrowTxnMap = new HashMap<Long, EscrowTransactionDetailsImpl>();
	

    	
	/**
	 * A negative costOverride means no override, and cancellation passes -1. The transaction is
	 * removed from the pending maps before any other check, so an exception thrown later in this
	 * method leaves it unregistered, and a retry or cancel then finds an unknown id.
	 */
	private void completeEscrowTransactionInternal(String escrowTransactionId, String documentNameOverride, double costOverride, String comment, Boolean invoicedIn, List<? extends JobDetails> jobDetails) {
		
		
		if (logger.isDebugEnabled())
			logger.debug("Completing transaction. TxnId: " + escrowTransactionId + " JobDetails: " +  jobDetails + " Cost override: " + costOverride + (StringUtils.isNotBlank(comment) ? " Comment: " + comment : ""));
		
		EscrowTransactionDetailsImpl details;
		// Lookup and removal happen in one locked block, so two concurrent completions of the same
		// id cannot both go ahead; the second one fails with "Unknown escrow transaction id".
		synchronized (_pendingEscrowTxns) {
			details = _pendingEscrowTxns.get(escrowTransactionId);
			if (details == null) throw new ServiceException("Unknown escrow transaction id: " + escrowTransactionId);
			
			_pendingEscrowTxns.remove(escrowTransactionId);
			_deviceEscrowTxnMap.remove(Long.valueOf(details.getDeviceId()));
			
		}
		
		
		if (logger.isDebugEnabled()) logger.debug("Completing transaction. Txn: " + details);
		
		
		// The user named when the escrow began must still exist, otherwise nothing is charged or
		// refunded.
		User user = this.getUserManager().getUser(details.getUserName());
		if (user == null) throw new ServiceException("User does not exist: " + details.getUserName());
		Printer device = getPrinterForDeviceId(details.getDeviceId());
		ExtDeviceType type = getRegisteredDeviceType(details.getDeviceId());
		
		
		
		// clear user login
		if (type.isClearLoginOnTxnCompletion())  clearUserLogin(details.getDeviceId());

		
		// determine accounts are still valid
		List<Account> chargedAccounts = Lists.newArrayList();
		// Each charged account is reloaded and must exist and not be deleted. A failure here
		// aborts the method before any balance has changed.
		for (Long acctId : details.getChargedAccountIds()) {
			Account chargedAccount = getAccountManager().getAccountById(acctId);
			if (chargedAccount == null || chargedAccount.isDeleted()) throw new ServiceException("Unable to charge copier usage because account charged "
					+ " escrow no longer exists.");
			
			chargedAccounts.add(chargedAccount);
		}
		
		
		
		Account associatedAccount;
		// Choosing the associated account: with no shared account id it is the user's built-in
		// account; if the shared id matches the first charged account, that loaded instance is
		// reused; otherwise the account is fetched and must be a shared account. This branch reads
		// chargedAccounts.get(0), so at least one charged account is required whenever a shared id
		// is set.
		if (details.getSharedAccountId() == null) {
			associatedAccount = user.getBuiltInUserAccount();
		} else if (chargedAccounts.get(0).getId() == details.getSharedAccountId().longValue()) {
			associatedAccount = chargedAccounts.get(0);
		} else {
			Account sharedAccount = getAccountManager().getAccountById(details.getSharedAccountId());		
			if (sharedAccount == null || !sharedAccount.isSharedAccount()) throw new ServiceException("Unable to charge copier usage.  Unknown shared account with id: " + details.getSharedAccountId());		
			
			associatedAccount = sharedAccount;
		}
		
		boolean invoiced = this.isAccountInvoiced(invoicedIn, associatedAccount);
		
		Set<ExtDeviceFunction> deviceFunctions = device.getExtDeviceFunctions();
		
		Account dbChargedAccount;
		// The account written on the logs as charged: the associated account if it is personal,
		// otherwise the first charged account if it is shared, otherwise the user's built-in
		// account.
		if (associatedAccount.isAnyUserPersonalAccount()) 
			dbChargedAccount = associatedAccount;
		else if (chargedAccounts.get(0).isSharedAccount()) 
			dbChargedAccount = chargedAccounts.get(0);
		else 
			dbChargedAccount = user.getBuiltInUserAccount();
			
		
		
		// Each builder receives the full job detail list and picks out the kinds it handles; the
		// copy builder, for example, keeps only CopyDetails entries.
		List<PrinterUsageLog> usageLogs = new ArrayList<PrinterUsageLog>(10);
		if (deviceFunctions.contains(ExtDeviceFunction.COPIER)) {
			usageLogs.addAll(this.buildPrintLogsFromCopyDetails(device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails));
		}
		
		if (deviceFunctions.contains(ExtDeviceFunction.SCANNER)) {
			usageLogs.addAll(this.buildPrintLogsFromScanDetails(device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails));
		}
		
		
		if (deviceFunctions.contains(ExtDeviceFunction.FAX)) {
			usageLogs.addAll(this.buildPrintLogsFromFaxDetails(device, user, dbChargedAccount, associatedAccount, documentNameOverride, comment, invoiced, jobDetails));
		}
		
						
		
		double totalCost = 0;
		int totalPages = 0;
		for (PrinterUsageLog log : usageLogs) {
			totalCost += log.getUsageCost();
			totalPages += log.getTotalPages();
		}
		
			
		// The override is ignored when there are no logs or when it equals the calculated total.
		// Example: logs of 1.50 and 0.50 (total 2.00) with an override of 3.00 give a factor of
		// 1.5, so the logs become 2.25 and 0.75.
		if (costOverride >= 0 && usageLogs.size() > 0 && this.getCreditUtilities().compareCredit(costOverride, totalCost) != 0) {
			logger.debug("Cost override differs from calculated cost.  Adjustment required. Override: " + costOverride + " Calculated: " + totalCost);
			
			// With a zero calculated total there is nothing to scale, so the override is split
			// evenly: 3.00 over three logs sets each to 1.00.
			if (this.getCreditUtilities().compareCredit(totalCost, 0) == 0) {
				// calculated cost was 0, divide up the cost override between all job logs
				double jobCost = costOverride/usageLogs.size();
				for (PrinterUsageLog log : usageLogs) {
					log.setUsageCost(jobCost);
					log.setStandardUsageCost(jobCost);
					log.setOriginalUsageCost(jobCost);
				}
			} else {
				// determine the adjustment factor and apply to all logs' usage cost.
				double adjustmentFactor = costOverride / totalCost;
				for (PrinterUsageLog log : usageLogs) {
					double newCost = log.getUsageCost() * adjustmentFactor;
					log.setUsageCost(newCost);
					log.setStandardUsageCost(newCost);
					log.setOriginalUsageCost(newCost);
				}
			}
			
		}

		// recalculate totalCost
		totalCost = 0;
		for (PrinterUsageLog log : usageLogs) {
			totalCost += log.getUsageCost();
		}
			
		if (logger.isDebugEnabled()) logger.debug("Total job cost: " + totalCost + " Txn: " + details);
			
		AccountTransactionLog escrowTxnLog = null;
		double escrowAmount = details.getEscrowAmount();
		if (details.getEscrowAcctTxnId() != null) {
			logger.debug("Refund deducted escrow.");
			
			escrowTxnLog = this.getAccountManager().getTransactionById(details.getEscrowAcctTxnId());
			if (escrowTxnLog == null) throw new ServiceException("Unable to find original escrow transaction.");
			
			// The escrow deduction is stored as a negative amount, so its negation is compared
			// with the cost. An overrun is only logged; the cost is not capped.
			if (this.getCreditUtilities().compareCredit(totalCost, -escrowTxnLog.getAmount()) > 0)				
				// cost is more than escrowAmount
				logger.warn("Cost is more than original escrow amount. TxnId: " + details.getEscrowTransactionId());
									
		}
		
		
		// The escrowed amount is credited back to the first charged account and the original
		// deduction log is deleted, so the net effect is a charge for the actual cost alone. The
		// refund uses the amount held in the transaction details, not the amount on the log.
		if (details.getEscrowAcctTxnId() != null) {
			// adjust the account balance to return the escrowed amount
			chargedAccounts.get(0).adjustBalance(escrowAmount);
			
			// if necessary, clean up the transaction escrow transaction
			if (escrowTxnLog != null) getAccountManager().deleteTransactionLog(escrowTxnLog);
		}
		
		
		// These details are passed to the top-up step and describe the usage that triggered it.
		Map<String,String> usageDetails = new HashMap<String, String>();
		usageDetails.put("usage-type", "copy");
		usageDetails.put("already-completed", Boolean.toString(true));
		usageDetails.put("printer-name", device.getPrinterName());
		usageDetails.put("server-name", device.getServerName());
		usageDetails.put("pages", Integer.toString(totalPages));
		
		
		// top up the charged accounts first if required
		ServiceUtils.performAccountTopupIfRequired(user.getUserName(), chargedAccounts, totalCost, usageDetails, this.getAccountManager());
		
		// charge for usage of account
		if (usageLogs.size() > 0) {
			int copyPages = 0, copySheets = 0;
			double copyCosts = 0;
			int copyJobs = 0;
			// Each log is charged against the whole list of charged accounts; only logs of type
			// COPY feed the print statistics.
			for (PrinterUsageLog usageLog : usageLogs) {
				this.getAccountManager().chargeForUsage(chargedAccounts, usageLog);
								
				if (usageLog.getJobType().equals(PrintJobType.COPY)) {
					copyPages += usageLog.getTotalPages();
					copySheets += usageLog.getTotalSheets();
					copyCosts += usageLog.getUsageCost();
					copyJobs++;
				}
			}
			
			if (copyJobs > 0)
				ServiceUtils.addPrintStatistics(getConfigManager(), user, device, copyPages, copySheets, copyCosts, copyJobs);
			
			// Last-usage dates are updated only when there was usage to charge.
			device.setLastUsageDate(new Date());
			user.setLastUserActivity(new Date());
		}
		
		// The toner update is requested on every completion, cancellations included.
		getPrinterTonerManager().requestTonerUpdate(device, false);
		
		logger.debug("Completed transaction");
		
	}

	
	
	
	/**
	 * Accounts that are not shared are always invoiced. For a shared account, the user's choice
	 * applies only when one was given and the account's option is USER_CHOICE_ON or
	 * USER_CHOICE_OFF; otherwise only ALWAYS_INVOICE and USER_CHOICE_ON give true. Example:
	 * USER_CHOICE_OFF with a null choice gives false, while the same option with TRUE gives true.
	 */
	public boolean isAccountInvoiced(Boolean invoicedFromUser,
			Account associatedAccount) {
		boolean invoiced;
		if (associatedAccount.isSharedAccount()) {
			// only shared account transactions are invoiceable
			// but we must determine if they are to be invoiced or not.
			AccountInvoiceOption invOption = associatedAccount.getInvoicing();
			if (invoicedFromUser != null 
					&& (invOption == AccountInvoiceOption.USER_CHOICE_ON 
							|| invOption == AccountInvoiceOption.USER_CHOICE_OFF)) {
				invoiced = invoicedFromUser.booleanValue();
			} else {
				invoiced = (invOption == AccountInvoiceOption.ALWAYS_INVOICE || invOption == AccountInvoiceOption.USER_CHOICE_ON);				
			}
		} else {
			// all other account transactions are always invoiced.
			invoiced = true;
		}
		return invoiced;
	}


	/**
	 * An id that matches no account defaults to invoiced rather than failing.
	 */
	public boolean isSharedAccountInvoiced(Boolean invoicedFromUser, long sharedAccountId) {
		// shared account transactions are invoiceable
		// but we must determine if they are to be invoiced or not.
		Account sharedAccount = getAccountManager().getAccountById(sharedAccountId);
		if (sharedAccount == null) {
			logger.debug("Could not find shared account for invoicing");
			return true; // default to true
		}
		return isAccountInvoiced(invoicedFromUser, sharedAccount);
	}
	
	
	
	/**
	 * Merges copy details into one usage log for each paper size and duplex pair, so several
	 * entries for A4 duplex become a single log. Costs are set only after merging, so pricing sees
	 * the combined page counts.
	 */
	private List<PrinterUsageLog> buildPrintLogsFromCopyDetails(Printer device, User user, Account chargedAccount, Account associatedAccount, String documentNameOverride, String comment, boolean invoiced, List<? extends JobDetails> jobDetails) {

	    Map<Pair<PaperSizeEnum, Boolean>, PrinterUsageLog> printLogs = new HashMap<Pair<PaperSizeEnum, Boolean>, PrinterUsageLog>();
		Date NOW = new Date();
		
		for (JobDetails jd : jobDetails) {
			if (!(jd instanceof CopyDetails))
				// ignore
				continue;
			
			CopyDetails cd = (CopyDetails) jd;			
			// Entries with zero or negative pages add nothing and are skipped.
			if (cd.getPages() <= 0) continue;
						
			PaperSizeEnum paperSize = PaperSizeEnum.findMatchingSize(cd.getPaperSize());
			if (paperSize == PaperSizeEnum.CUSTOM) paperSize = PaperSizeEnum.LETTER; // custom sizes are treated as letter
									
			Pair<PaperSizeEnum, Boolean> key = Pair.from(paperSize, cd.isDuplex());			
			PrinterUsageLog existing = printLogs.get(key);
			// Copies is always 1 here; repeated copies arrive as extra pages in the details.
			int copies = 1;
			
			if (existing == null) {
				PrinterUsageLog usageLog = new PrinterUsageLog();
				usageLog.setAssociatedWithAccount(associatedAccount);				
				usageLog.setCancelled(false);
				usageLog.setChargedToAccount(chargedAccount);
				usageLog.setClientMachine("");
				usageLog.setCopies(copies);
				usageLog.setDeniedReason(PrintDeniedReasonEnum.ALLOWED);
				usageLog.setDocumentName(StringUtils.isBlank(documentNameOverride) ? ExtDeviceUtils.getCopyDocumentName() : documentNameOverride);
				usageLog.setJobType(PrintJobType.COPY);
				usageLog.setDocumentSizeKB(0);
				usageLog.setJobID("");
				usageLog.setProducedPaper(true);
				usageLog.setPrinter(device);
				usageLog.setPrinterLanguage(""); // N/A
				usageLog.setFullyRefunded(false);

			
				// costs are calculated below, once all details have been merged
				usageLog.setStandardUsageCost(0);
				usageLog.setUsageCost(0);
				usageLog.setOriginalUsageCost(0);
				usageLog.setUsageAllowed(true);
				usageLog.setUsageDate(NOW);
				usageLog.setUsageDay(DateTimeUtils.truncateTime(usageLog.getUsageDate()));
				usageLog.setUsedByUser(user);
				usageLog.setComment(StringUtils.trimToEmpty(comment));
				usageLog.setInvoiced(invoiced);
				
				
				usageLog.setPaperHeightMM((int) paperSize.getHeightMM());
				usageLog.setPaperWidthMM((int) paperSize.getWidthMM());
				usageLog.setPaperSize(paperSize);				
				usageLog.setDuplex(cd.isDuplex());
				usageLog.setColorPagesEstimated(false);										
				// Grayscale detail contributes no colour pages; the log counts as grayscale only
				// while its colour page total is zero.
				usageLog.setTotalColorPages(cd.isGrayScale() ? 0 : cd.getPages());
				usageLog.setTotalPages(cd.getPages());
				usageLog.setTotalSheets(ServiceUtils.calculatePrintJobSheets(cd.getPages(), copies, cd.isDuplex()));
				usageLog.setGrayScale(usageLog.getTotalColorPages() == 0);
				
				printLogs.put(key, usageLog);
				
			
			} else {
			
				// When merging, colour pages are added only for colour details, so one colour
				// entry marks the whole merged log as not grayscale.
				if (!cd.isGrayScale()) existing.setTotalColorPages(existing.getTotalColorPages() + cd.getPages());
				existing.setTotalPages(existing.getTotalPages() + cd.getPages());
				existing.setGrayScale(existing.getTotalColorPages() == 0);
				existing.setTotalSheets(existing.getTotalSheets() + ServiceUtils.calculatePrintJobSheets(cd.getPages(), copies, cd.isDuplex()));
			}
		}


		// now determine the cost of each job and assign to the log entries
		for (PrinterUsageLog log : printLogs.values()) {
			// Each cost is calculated from the merged log, and the same value is stored as usage,
			// standard and original cost.
			double cost = this.calculateCopyCostFromPrintLog(log, device, user);
			log.setUsageCost(cost);
			log.setStandardUsageCost(cost);
			log.setOriginalUsageCost(cost);			
		}
		
		
		
		ArrayList<PrinterUsageLog> r = new ArrayList<PrinterUsageLog>(printLogs.values());
		
		// finally sort the collection, to ensure consistent ordering
		Collections.sort(r, new Comparator<PrinterUsageLog>() { public int compare(PrinterUsageLog o1, PrinterUsageLog o2) {
			CompareToBuilder ctb = new CompareToBuilder();
			ctb.append(o1.getPaperSize(), o2.getPaperSize());
			ctb.append(o1.isDuplex(), o2.isDuplex());
			return ctb.toComparison();
		}});
		
		
		return r;
	}

	
	/**
	 * Resolves a device id to a printer that exists, is not deleted and is an external device, and
	 * throws otherwise.
	 */
	private Printer getPrinterForDeviceId(long deviceId) {
		Printer device = getPrinterManager().getPrinterById(deviceId);
		if (device == null || device.isDeleted()) throw new ServiceException("Unknown device with id: " + deviceId);
		if (!device.isExternalDevice()) throw new ServiceException("Device with id: " + deviceId + " is not an external device: " + device.getDisplayName());
		return device;
	}




	/**
	 * Index i of priceLinePageCounts is the page count for the device's price line i. The details
	 * are only read here without being removed, and removal happens in the internal completion; if
	 * another thread completes the id first, that call fails with an unknown id.
	 */
	public void completeCopierEscrowTransaction(String escrowTransactionId, double cost, String comment, Boolean invoiced, int[] priceLinePageCounts) {
		
		EscrowTransactionDetailsImpl details;
		synchronized (_pendingEscrowTxns) {
			details = _pendingEscrowTxns.get(escrowTransactionId);
			if (details == null) throw new ServiceException("Unknown escrow transaction id: " + escrowTransactionId);
		}
		
		Printer p = this.getPrinterForDeviceId(details.getDeviceId());
		List<DevicePriceLine> lineCosts = this.getExtDeviceManager().getExtDevicePriceLines(details.getDeviceId());
		
		boolean priceLineDebug = p.getAttributes().getBoolean("ext-device.price-line-debug", false);
		
		String documentName = null; 
		if (priceLineDebug) {
			// build a document name representing the number of pages per pricing strategy line.
			StringBuilder s = new StringBuilder(100);
			
			for (int i = 0; i < priceLinePageCounts.length; i++) {
				if (priceLinePageCounts[i] > 0) {
					if (s.length() > 0) s.append(", ");
					s.append("Line ").append(i+1).append(": ").append(priceLinePageCounts[i]);
				}
			}			
			
			documentName = "[copying] - " + s.toString();
		}
		
		// build up list of copy details.
		List<CopyDetails> copyDetails = new ArrayList<CopyDetails>();
		for (int i = 0; i < priceLinePageCounts.length; i++) {
		
			if (priceLinePageCounts[i] > 0) {
				DevicePriceLine line;
				// A count whose index has no configured price line uses a default line built for
				// that index instead of failing.
				if (i > lineCosts.size() - 1) {
					logger.warn("Missing device price line configurations. Have " + lineCosts.size() + " need " + priceLinePageCounts.length + " Using defaults.");
					line = new DevicePriceLine(i);
				}
				else
					line = lineCosts.get(i);
				
				copyDetails.add(new ExtDeviceIntegrationAPI.CopyDetails(line.getPaperSize().getName(), line.isGrayScale(), line.isDuplex(), priceLinePageCounts[i]));
			}
			
		}
		
		
		
		
		this.completeEscrowTransactionInternal(escrowTransactionId, documentName, cost, comment, invoiced, copyDetails);
		
		
	}

	
	
	/**
	 * An unknown id returns quietly. Cancelling passes no jobs and an override of -1, so no usage
	 * logs are created, only the escrow refund and its cleanup take place, and a zero total is
	 * charged.
	 */
	public void cancelEscrowTransaction(String escrowTransactionId) {

		EscrowTransactionDetailsImpl details;
		synchronized (_pendingEscrowTxns) {
			details = _pendingEscrowTxns.get(escrowTransactionId);
			if (details == null) { 
				// cancel for unknown txn is a no-op.
				logger.debug("Unable to cancel copier transaction, unknown txnId: " + escrowTransactionId);
				return;
			}
		}
		
		if (logger.isDebugEnabled()) logger.debug("Cancelling copier transaction: " + details);
		this.completeEscrowTransactionInternal(escrowTransactionId, "", -1, "", null, new ArrayList<JobDetails>(0));		
	}



	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Devices with value loaders only.  
	// Add credit to user.
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public AddCreditToUserDetails beginAddCreditToUser(long deviceId, String userName) {
		
		// Only a blank username throws; every other problem is reported through the status code in
		// the returned details.
		if (StringUtils.isBlank(userName)) throw new IllegalArgumentException("Username cannot be blank");
		
		ExtDeviceManager.ExtDeviceDefinition deviceDef = getExtDeviceDefinition(deviceId);
		if (deviceDef == null) return new AddCreditToUserDetails("OTHER",  "No device exists with ID: " + deviceId, 0);
		
		if (!deviceDef.getFunctions().contains(ExtDeviceFunction.VALUE_LOADER))
			return new AddCreditToUserDetails("OTHER", "Device does not support value loading.", 0);

		
		// ensure the user exists
		User u = getUserManager().getUser(userName);
		if (u == null) return new AddCreditToUserDetails("NO_USER", "The user does not exist: " + userName, 0);
		
		
		// The balance returned is the user's total across accounts, as reported by the account
		// manager.
		double balance = this.getAccountManager().getTotalUserBalance(u);
		return new AddCreditToUserDetails("SUCCESS", "", balance);
		
	}
	
	



	
	/**
	 * A plain value is passed with null denominations, and the denominations overload below passes
	 * a value of 0.
	 */
	public boolean addCreditToUser(long deviceId, String userName, double valueAdded, String comment) {
		return addCreditToUserInternal(deviceId, userName, valueAdded, null, comment);
	}
	
	public boolean addCreditToUser(long deviceId, String userName, List<DenominationDetails> denominations, String comment) {
		return addCreditToUserInternal(deviceId, userName, 0, denominations, comment);
	}

	
	/**
	 * Builds one error log line. Denominations, when given, are logged instead of the value, and
	 * the comment is appended only when it is not blank.
	 */
	private void logAddCreditError(String userName, double valueAdded, List<DenominationDetails> denominations, String comment, String errorReason) {
		StringBuilder sb = new StringBuilder();
		sb.append("Problem occurred adding credit to user. Error: ").append(errorReason);
		sb.append(" User: ").append(userName);
		
		if (denominations != null) sb.append(" Denominations: ").append(denominations);
		else sb.append(" Value: ").append(valueAdded);
		
		if (StringUtils.isNotBlank(comment)) sb.append(" Comment: ").append(comment);
		if (StringUtils.isNotBlank(comment)) sb.append(" Value: ").append(valueAdded);
		
		logger.error(sb.toString());
	}

	




	
	
	
}
