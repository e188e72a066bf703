/*
 * Exposes credit-source operations as POST endpoints, and also acts as a CreditSourceManager by
 * forwarding each interface method unchanged to an injected delegate. A request arrives with form
 * fields holding ids, JSON usage-log text or serialized transaction types. The endpoint turns
 * these into domain objects through the user, account and printer managers and DomainMarshaller.
 * It then calls the same-named interface method on this class and wraps whatever comes back in a
 * 200 response. Most endpoints that load entities do the loading and the delegated call inside one
 * TransactionHelper transaction, so both share that transaction.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.service.TransactionHelper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every endpoint below is a POST under this base path, and each adds its own method segment plus a
 * trailing {uuid} segment.
 */
@Path("/primary/credit-source")
public class CreditSourceManagerResource implements CreditSourceManager {
	public static final String PATH = "/primary/credit-source";

	/**
	 * Delegate that does the real work: every CreditSourceManager method in this class forwards
	 * its arguments to it and returns its result untouched, so this class adds no credit logic of
	 * its own.
	 */
	@Context
	private CreditSourceManager _creditSourceManager;

	/**
	 * Resolves account ids from form fields into Account entities, and is also handed to
	 * DomainDtoMarshaller when usage logs are rebuilt from JSON.
	 */
	@Context
	private AccountManager _accountManager;

	@Context
	private PrinterManager _printerManager;

	/**
	 * Besides loading users by id, this instance is passed as the userManager argument of the
	 * delegate's syncUserWithExtAccount.
	 */
	@Context
	private UserManager _userManager;

	/**
	 * Runs a lambda inside a transaction; when the lambda returns a value, that value comes back
	 * as the result of runInTransaction and becomes the response body.
	 */
	@Context
	private TransactionHelper _transactionHelper;

	/**
	 * Rebuilds a PrinterUsageLog from the JSON in the log field and returns the delegate's deny
	 * reason as the body; a null reason gives a 200 response with no entity. Unlike most endpoints
	 * here, the rebuild and the check run without a TransactionHelper wrapper.
	 */
	@POST
	@Path("applyExternalAccountFiltersIfRequired/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response applyExternalAccountFiltersIfRequired(@FormParam("log") String serializedPrinterUsageLog) {

		final DomainDtoMarshaller.UsageLogData dto = DomainMarshaller.unmarshalFromJson(DomainDtoMarshaller.UsageLogData.class, serializedPrinterUsageLog);

		return Response.ok(applyExternalAccountFiltersIfRequired(toUsageLog(dto))).build();
	}

	@Override
	@Nullable
	public PrintDeniedReasonEnum applyExternalAccountFiltersIfRequired(final PrinterUsageLog printerUsageLog) {
		return _creditSourceManager.applyExternalAccountFiltersIfRequired(printerUsageLog);
	}

	@POST
	@Path("syncUserWithExtAccount/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response syncUserWithExtAccount(@FormParam("username") String username) {

		// Passes null for the error recorder, which the interface method marks as nullable.
		syncUserWithExtAccount(_userManager, username, null);

		return Response.ok().build();
	}

	@Override
	public void syncUserWithExtAccount(final UserManager userManager, final String userName, @Nullable final ErrorRecorder errorHandler) {
		_creditSourceManager.syncUserWithExtAccount(userManager, userName, errorHandler);
	}

	@POST
	@Path("updateExtUserAccount/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateExtUserAccount(@FormParam("user") Long userId, @FormParam("account") Long accountId) {

		// Both ids are resolved inside the transaction, so the user and account entities belong to
		// the same transaction as the update; whatever the account lookup returns goes straight to
		// the nullable account parameter.
		_transactionHelper.runInTransaction((Runnable) () ->
				updateExtUserAccount(_userManager.getUserById(userId), _accountManager.getAccountById(accountId))
		);

		return Response.ok().build();
	}

	@Override
	public void updateExtUserAccount(final User user, @Nullable final Account account) {
		_creditSourceManager.updateExtUserAccount(user, account);
	}

	@POST
	@Path("getSharedAccountByFullPin/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSharedAccountByFullPin( @FormParam("pin") String fullPin, @FormParam("user") Long userId) {
		// The user lookup and the pin search run without a TransactionHelper wrapper.
		final Account account = getSharedAccountByFullPin(fullPin, _userManager.getUserById(userId));
		// Only the account id goes back to the caller, boxed as a Long; when no shared account
		// matches the pin, the body is null.
		return Response.ok(account != null ? Long.valueOf(account.getId()) : null).build();
	}

	@Override
	public Account getSharedAccountByFullPin(final String fullPin, @Nullable final User forUser) {
		return _creditSourceManager.getSharedAccountByFullPin(fullPin, forUser);
	}

	@POST
	@Path("isExternalAccountsEnabled/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response isExternalAccountsEnabled1() {
		// The trailing 1 is needed because Java cannot declare a second no-argument
		// isExternalAccountsEnabled that differs only in return type from the interface method
		// below.
		return Response.ok(isExternalAccountsEnabled()).build();
	}

	@Override
	public boolean isExternalAccountsEnabled() {
		return _creditSourceManager.isExternalAccountsEnabled();
	}

	@POST
	@Path("calculateAdjustedUsageChargeUsingExternalAccount/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response calculateAdjustedUsageChargeUsingExternalAccount(@FormParam("log") String serializedPrinterUsageLog) {

		// Follows the same JSON-to-usage-log path as the filter endpoint; the double charge from
		// the delegate is autoboxed into the response entity.
		final DomainDtoMarshaller.UsageLogData dto = DomainMarshaller.unmarshalFromJson(DomainDtoMarshaller.UsageLogData.class, serializedPrinterUsageLog);

		return Response.ok(calculateAdjustedUsageChargeUsingExternalAccount(toUsageLog(dto))).build();
	}

	@Override
	public double calculateAdjustedUsageChargeUsingExternalAccount(final PrinterUsageLog printerUsageLog) {
		return _creditSourceManager.calculateAdjustedUsageChargeUsingExternalAccount(printerUsageLog);
	}

	@POST
	@Path("isAllowedToUseAccountsForUsageUsingExternalAccount/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response isAllowedToUseAccountsForUsageUsingExternalAccount(@FormParam("log") String serializedPrinterUsageLog) {

		// The boolean verdict becomes the body, and again no transaction wraps the rebuild or the
		// check.
		final DomainDtoMarshaller.UsageLogData dto = DomainMarshaller.unmarshalFromJson(DomainDtoMarshaller.UsageLogData.class, serializedPrinterUsageLog);

		return Response.ok(isAllowedToUseAccountsForUsageUsingExternalAccount(toUsageLog(dto))).build();
	}

	@Override
	public boolean isAllowedToUseAccountsForUsageUsingExternalAccount(final PrinterUsageLog printerUsageLog) {
		return _creditSourceManager.isAllowedToUseAccountsForUsageUsingExternalAccount(printerUsageLog);
	}

	/**
	 * Overloads are told apart by parameter types: this entity-based form carries no endpoint
	 * annotations, while the setBalance endpoint below takes an id, boxed numbers and strings.
	 */
	@Override
	public void setBalance(final Account account, final double balance, final AccountTransactionType transType, @Nullable final String comment) {
		_creditSourceManager.setBalance(account, balance, transType, comment);
	}

	@POST
	@Path("setBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setBalance(@FormParam("account") Long accountId, @FormParam("balance") Double balance, @FormParam("transType") String serializedTransType, @FormParam("comment") String comment) {

		// Turns the transType text into an AccountTransactionType through DomainMarshaller before
		// anything is charged.
		final AccountTransactionType transType = DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);

		// Calls the id-based Txn variant instead of loading the account here, so no
		// TransactionHelper wrapper is used. The boxed accountId and balance are unboxed on this
		// call, so a missing field raises NullPointerException.
		setBalanceTxn(accountId, balance, transType, comment);

		return Response.ok().build();
	}

	@Override
	public void setBalanceTxn(final long accountId, final double balance, final AccountTransactionType transType, @Nullable final String comment) {
		_creditSourceManager.setBalanceTxn(accountId, balance, transType, comment);
	}

	@Override
	public void addCreditUpToLimit(final Account account, final double adjustment, final double limit, final AccountTransactionType transType, @Nullable final String comment) {
		_creditSourceManager.addCreditUpToLimit(account, adjustment, limit, transType, comment);
	}

	@POST
	@Path("addCreditUpToLimit/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addCreditUpToLimit(@FormParam("account") Long accountId, @FormParam("adjustment") Double adjustment, @FormParam("limit") Double limit, @FormParam("transType") String serializedTransType, @FormParam("comment") String comment) {

		// Same shape as setBalance: the transaction type is parsed, then the id-based Txn variant
		// is called without a wrapper, and adjustment and limit are unboxed.
		final AccountTransactionType transType = DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);

		addCreditUpToLimitTxn(accountId, adjustment, limit, transType, comment);

		return Response.ok().build();
	}

	@Override
	public void addCreditUpToLimitTxn(final long accountId, final double adjustment, final double limit, final AccountTransactionType transType, @Nullable final String comment) {
		_creditSourceManager.addCreditUpToLimitTxn(accountId, adjustment, limit, transType, comment);
	}

	@POST
	@Path("syncExternalAccountBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response syncExternalAccountBalance(@FormParam("account") Long accountId) {

		// Uses the same id-based Txn method as the syncExternalAccountBalanceTxn endpoint below,
		// so both paths behave alike; the entity-based syncExternalAccountBalance is not reached
		// from here.
		syncExternalAccountBalanceTxn(accountId, null);

		return Response.ok().build();
	}

	@Override
	public void syncExternalAccountBalance(final Account account, @Nullable final ErrorRecorder errorHandler) {
		_creditSourceManager.syncExternalAccountBalance(account, errorHandler);
	}

	@POST
	@Path("syncExternalUserAccountBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response syncExternalUserAccountBalance(@FormParam("user") Long userId) {

		// The user is loaded inside the transaction that performs the sync, and no error recorder
		// is passed.
		_transactionHelper.runInTransaction((Runnable) () ->
				syncExternalUserAccountBalance(_userManager.getUserById(userId), null)
		);

		return Response.ok().build();
	}

	@Override
	public void syncExternalUserAccountBalance(final User user, @Nullable final ErrorRecorder errorHandler) {
		_creditSourceManager.syncExternalUserAccountBalance(user, errorHandler);
	}

	@POST
	@Path("syncExternalUserAccountBalanceFromAccounts/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response syncExternalUserAccountBalanceFromAccounts(@FormParam("accounts") List<String> accountIds) {

		_transactionHelper.runInTransaction((Runnable) () -> {
			// Each id arrives as a string and is parsed with Long.parseLong, so a non-numeric id
			// throws NumberFormatException from inside the lambda. The resulting list keeps the
			// order of the ids.
			final List<Account> accounts = accountIds.stream().map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId))).collect(Collectors.toList());
			syncExternalUserAccountBalanceFromAccounts(accounts, null);
		});

		return Response.ok().build();
	}

	@Override
	public void syncExternalUserAccountBalanceFromAccounts(final List<Account> accounts, @Nullable final ErrorRecorder errorHandler) {
		_creditSourceManager.syncExternalUserAccountBalanceFromAccounts(accounts, errorHandler);
	}

	@POST
	@Path("syncExternalAccountBalanceTxn/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response syncExternalAccountBalanceTxn(@FormParam("account") Long accountId) {

		// Passes null for the nullable error recorder, exactly as the syncExternalAccountBalance
		// endpoint does.
		syncExternalAccountBalanceTxn(accountId, null);

		return Response.ok().build();
	}

	@Override
	public void syncExternalAccountBalanceTxn(final long accountId, @Nullable final ErrorRecorder errorHandler) {
		_creditSourceManager.syncExternalAccountBalanceTxn(accountId, errorHandler);
	}

	@POST
	@Path("chargeForUsage/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response chargeForUsage(@FormParam("accounts") List<String> accountIds, @FormParam("log") String serializedUsageLogData) {

		_transactionHelper.runInTransaction((Runnable) () -> {

			// Accounts are loaded before the usage log is rebuilt, so the same Account instances
			// go both to toUsageLog and to chargeForUsage. For example, ids "7" and "9" yield
			// accounts 7 then 9, in that order, in both places.
			final List<Account> accounts = accountIds.stream().map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId))).collect(Collectors.toList());

			final DomainDtoMarshaller.UsageLogData dto = DomainMarshaller.unmarshalFromJson(DomainDtoMarshaller.UsageLogData.class, serializedUsageLogData);
			final UsageLog usageLog = toUsageLog(dto, accounts);

			chargeForUsage(accounts, usageLog);
		});

		return Response.ok().build();
	}

	@Override
	public void chargeForUsage(final List<Account> accounts, final UsageLog usage) {
		_creditSourceManager.chargeForUsage(accounts, usage);
	}

	@Override
	public void adjustBalance(final Account account, final double adjustment, final String comment) {
		_creditSourceManager.adjustBalance(account, adjustment, comment);
	}

	@Override
	public long adjustBalance(final Account account, final double adjustment, final AccountTransactionType transType, @Nullable final String comment) {
		return _creditSourceManager.adjustBalance(account, adjustment, transType, comment);
	}

	@Override
	public long adjustBalanceTxn(final long accountId, final double adjustment, final AccountTransactionType transType, @Nullable final String comment) {
		return _creditSourceManager.adjustBalanceTxn(accountId, adjustment, transType, comment);
	}

	@POST
	@Path("adjustBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response adjustBalance(@FormParam("account") Long accountId, @FormParam("adjustment") Double adjustment, @FormParam("transType") String serializedTransType, @FormParam("comment") String comment, @FormParam("device") Long deviceId) {

		// The cast makes the lambda an InTxnRunnable<Long>, so the transaction hands back the
		// delegate's long result, boxed, which becomes the response body.
		final Long result = _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<Long>) () -> {

			final AccountTransactionType transType = DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);
			// The device field is optional: with no deviceId the printer stays null, and the
			// nullable extDevice parameter receives null.
			final Printer device = deviceId != null ? _printerManager.getPrinterById(deviceId) : null;

			return adjustBalanceForExtDevice(_accountManager.getAccountById(accountId), adjustment, transType, comment, device);
		});

		return Response.ok(result).build();
	}

	@Override
	public long adjustBalanceForExtDevice(final Account account, final double adjustment, final AccountTransactionType transType, final String comment, @Nullable final Printer extDevice) {
		return _creditSourceManager.adjustBalanceForExtDevice(account, adjustment, transType, comment, extDevice);
	}

	@POST
	@Path("adjustPrintUsageCostAndAdjustAccount/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response adjustPrintUsageCostAndAdjustAccount(@FormParam("log") String serializedUsageLogData, @FormParam("cost") Double newCost, @FormParam("transType") String serializedTransType, @FormParam("comment") String comment) {

		// The log and the transaction type are both parsed inside the transaction, so the entities
		// the usage log refers to are loaded in the same transaction as the cost change; newCost
		// is unboxed on the call.
		_transactionHelper.runInTransaction((Runnable) () -> {

			final DomainDtoMarshaller.UsageLogData dto = DomainMarshaller.unmarshalFromJson(DomainDtoMarshaller.UsageLogData.class, serializedUsageLogData);
			final PrinterUsageLog usageLog = toUsageLog(dto);
			final AccountTransactionType transType = DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);

			adjustPrintUsageCostAndAdjustAccount(usageLog, newCost, transType, comment);
		});

		return Response.ok().build();
	}

	@Override
	public void adjustPrintUsageCostAndAdjustAccount(final PrinterUsageLog usage, final double newCost, final AccountTransactionType accountTxnType, @Nullable final String comment) {
		_creditSourceManager.adjustPrintUsageCostAndAdjustAccount(usage, newCost, accountTxnType, comment);
	}

	@POST
	@Path("transfer/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response transfer(@FormParam("from") Long fromAccountId, @FormParam("to") Long toAccountId, @FormParam("amount") Double amount, @FormParam("comment") String comment) {

		// Both accounts are loaded in the transaction that performs the transfer; amount is
		// unboxed, so a missing amount raises NullPointerException.
		_transactionHelper.runInTransaction((Runnable) () -> transfer(_accountManager.getAccountById(fromAccountId), _accountManager.getAccountById(toAccountId), amount, comment));

		return Response.ok().build();
	}

	@Override
	public void transfer(final Account fromAccount, final Account toAccount, final double amount, final String comment) {
		_creditSourceManager.transfer(fromAccount, toAccount, amount, comment);
	}

	@POST
	@Path("refundPrintUsage/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response refundPrintUsage(@FormParam("log") String serializedUsageLogData, @FormParam("amount") Double refundAmount, @FormParam("comment") String comment, @FormParam("autoRefund") Boolean autoRefund) {

		// Rebuilds the usage log inside the transaction; refundAmount and autoRefund arrive boxed
		// and are unboxed on the delegated call.
		_transactionHelper.runInTransaction((Runnable) () -> {

			final DomainDtoMarshaller.UsageLogData dto = DomainMarshaller.unmarshalFromJson(DomainDtoMarshaller.UsageLogData.class, serializedUsageLogData);

			final PrinterUsageLog usageLog = toUsageLog(dto);

			refundPrintUsage(usageLog, refundAmount, comment, autoRefund);
		});

		return Response.ok().build();
	}

	@Override
	public void refundPrintUsage(final PrinterUsageLog usage, final double refundAmount, final String comment, final boolean autoRefund) {
		_creditSourceManager.refundPrintUsage(usage, refundAmount, comment, autoRefund);
	}

	@POST
	@Path("performAccountTopupIfRequired1/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response performAccountTopupIfRequired1(@FormParam("username") String userName, @FormParam("accounts") List<String> accountIds, @FormParam("cost") Double cost, @FormParam("details") List<String> usageList) {
		// Loading accounts, parsing the details and the top-up check all share one transaction;
		// accounts keep the order of their ids.
		_transactionHelper.runInTransaction((Runnable) () -> {

			final List<Account> accounts = accountIds.stream().map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId))).collect(Collectors.toList());
			// The details entries are turned into a String-to-String map by DomainMarshaller
			// before the top-up check.
			final Map<String, String> usageDetails = DomainMarshaller.unmarshalUsageDetails(usageList);

			performAccountTopupIfRequired(userName, accounts, cost, usageDetails);
		});

		return Response.ok().build();
	}

	@Override
	public void performAccountTopupIfRequired(final String userName, final List<Account> accountsToCharge, final double usageCost,
	                                          final Map<String, String> usageDetails) {
		_creditSourceManager.performAccountTopupIfRequired(userName, accountsToCharge, usageCost, usageDetails);
	}

	@POST
	@Path("lookUpExternalUserBalances/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response lookUpExternalUserBalances(@FormParam("user") Long userId) {

		// The cast selects the value-returning form, so the delegate's map of balances is passed
		// straight through as the JSON body.
		final Map<String, Double> balances = _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<Map<String, Double>>) () -> lookUpExternalUserBalances(_userManager.getUserById(userId)));

		return Response.ok(balances).build();
	}

	@Override
	public Map<String, Double> lookUpExternalUserBalances(final User user) {
		return _creditSourceManager.lookUpExternalUserBalances(user);
	}

	@POST
	@Path("lookUpTotalInternalAndExternalUserBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response lookUpTotalInternalAndExternalUserBalance(@FormParam("user") Long userId) {

		// The delegate's Double is returned unchanged, so a null total gives a 200 response with
		// no entity.
		final Double balance = _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<Double>) () -> lookUpTotalInternalAndExternalUserBalance(_userManager.getUserById(userId)));

		return Response.ok(balance).build();
	}

	@Override
	public Double lookUpTotalInternalAndExternalUserBalance(final User user) {
		return _creditSourceManager.lookUpTotalInternalAndExternalUserBalance(user);
	}

	@POST
	@Path("lookUpTotalExternalUserBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response lookUpTotalExternalUserBalance(@FormParam("user") Long userId) {

		// Same pattern as the combined total: the user is loaded in the transaction and the Double
		// passes through unchanged.
		final Double balance = _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<Double>) () -> lookUpTotalExternalUserBalance(_userManager.getUserById(userId)));

		return Response.ok(balance).build();
	}

	@Override
	public Double lookUpTotalExternalUserBalance(final User user) {
		return _creditSourceManager.lookUpTotalExternalUserBalance(user);
	}

	@POST
	@Path("lookUpInternalAndExternalUserBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response lookUpInternalAndExternalUserBalance(@FormParam("user") Long userId) {

		// The pair comes back from the transaction so it can be reshaped outside it.
		final Pair<Double, Double> pair = _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<Pair<Double, Double>>) () -> lookUpInternalAndExternalUserBalance(_userManager.getUserById(userId)));

		// The pair is flattened into a two-element list, get0 first and get1 second, so clients
		// read the two balances by position; a pair of 12.5 and 3.0 becomes [12.5, 3.0].
		final List<Double> list = new LinkedList<>();
		list.add(pair.get0());
		list.add(pair.get1());

		return Response.ok(list).build();
	}

	@Override
	public Pair<Double, Double> lookUpInternalAndExternalUserBalance(final User user) {
		return _creditSourceManager.lookUpInternalAndExternalUserBalance(user);
	}

	/**
	 * The path names the sync-and-get call while the Java method is named
	 * getAvailableTopUpOnDemandCredit; clients reach it through the path, not the method name.
	 */
	@POST
	@Path("syncExternalAccountsAndGetAvailableCreditAndBalance/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAvailableTopUpOnDemandCredit(@FormParam("user") Long userId, @FormParam("accounts") List<String> accountIds) {

		final CreditSourceManager.CreditAndBalance cnb = _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<CreditSourceManager.CreditAndBalance>) () -> {

			final List<Account> accounts = accountIds.stream().map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId))).collect(Collectors.toList());

			return syncExternalAccountsAndGetAvailableCreditAndBalance(_userManager.getUserById(userId), accounts);
		});

		// Unlike the other endpoints, the result is marshalled to JSON text by DomainMarshaller
		// before it goes into the response.
		return Response.ok(DomainMarshaller.marshalAsJson(cnb)).build();
	}

	@Override
	public CreditSourceManager.CreditAndBalance syncExternalAccountsAndGetAvailableCreditAndBalance(final User user, final List<Account> accountsToCharge) {
		return _creditSourceManager.syncExternalAccountsAndGetAvailableCreditAndBalance(user, accountsToCharge);
	}

	@POST
	@Path("allowBalanceAdjustment1/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response allowBalanceAdjustment1(@FormParam("username") String userName, @FormParam("accounts") List<String> accountIds, @FormParam("amount") Double amount, @FormParam("details") List<String> usageList) {
		// Usage details are parsed before the transaction opens; only the account loading and the
		// permission check run inside it.
		final Map<String, String> usageDetails = DomainMarshaller.unmarshalUsageDetails(usageList);

		// The boolean from allowBalanceAdjustment is boxed into the transaction's result and
		// returned as the body.
		final Boolean allowed = _transactionHelper.runInTransaction(() -> {

			final List<Account> accounts = accountIds.stream().map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId))).collect(Collectors.toList());

			return allowBalanceAdjustment(userName, accounts, amount, usageDetails);
		});

		return Response.ok(allowed).build();
	}

	@Override
	public boolean allowBalanceAdjustment(final String chargeToUserName, final List<Account> accountsToCharge, final double amount, final Map<String, String> usageDetails) {
		return _creditSourceManager.allowBalanceAdjustment(chargeToUserName, accountsToCharge, amount, usageDetails);
	}

	@POST
	@Path("allowBalanceAdjustment2/{uuid}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response allowBalanceAdjustment2(@FormParam("username") String userName, @FormParam("accounts") List<String> accountIds, @FormParam("owners") List<String> owners, @FormParam("amount") Double amount) {

		final Boolean allowed = _transactionHelper.runInTransaction(() -> {

			// Collecting into a Set removes entries that compare equal, so whether a repeated id
			// yields one account depends on Account's equality; iteration order of the set is not
			// tied to the order of the ids.
			final Set<Account> accounts = accountIds.stream().map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId))).collect(Collectors.toSet());

			// The HashSet keeps each owner name once, so owners "u1", "u1", "u2" reach the check
			// as two names.
			return allowBalanceAdjustment(userName, accounts, new HashSet<>(owners), amount);
		});

		return Response.ok(allowed).build();
	}

	@Override
	public boolean allowBalanceAdjustment(@Nullable final String chargeToUserName, final Set<Account> allAccounts, final Set<String> jobOwners, final double amount) {
		return _creditSourceManager.allowBalanceAdjustment(chargeToUserName, allAccounts, jobOwners, amount);
	}

	/**
	 * Rebuilds a PrinterUsageLog from the DTO, letting DomainDtoMarshaller look up printer, user
	 * and account data through the injected managers.
	 */
	private PrinterUsageLog toUsageLog(final DomainDtoMarshaller.UsageLogData dto) {
		return DomainDtoMarshaller.toUsageLog(dto, _printerManager, _userManager, _accountManager);
	}

	/**
	 * Variant that takes accounts the caller already loaded; chargeForUsage uses it so the log and
	 * the charge share those Account objects.
	 */
	private PrinterUsageLog toUsageLog(final DomainDtoMarshaller.UsageLogData dto, final List<Account> accounts) {
		return DomainDtoMarshaller.toUsageLog(dto, accounts, _printerManager, _userManager, _accountManager);
	}

}
