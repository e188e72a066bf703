/*
 * Exposes a credit-source service over HTTP: each POST endpoint reads named values from a Params
 * body, turns ids and serialized JSON into domain objects through the injected managers and
 * DomainMarshaller, and then calls the matching typed method. The class also implements
 * CreditSourceManager itself. Every typed method only forwards to the injected
 * _creditSourceManager, so the HTTP layer and in-process callers reach the same logic. Endpoints
 * that load entities or return a value usually wrap the lookup and the call in one
 * runInTransaction lambda. The trailing {uuid} path segment is matched by the routes but is never
 * bound to a parameter or read.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.DomainDtoMarshaller.UsageLogData;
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

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The class-level route comes from PATH, so every method route below is relative to
 * "/primary/credit-source", for example "/primary/credit-source/transfer/{uuid}".
 */
@Path(CreditSourceManagerResource.PATH)
public class CreditSourceManagerResource implements CreditSourceManager {

  public static final String PATH = "/primary/credit-source";

  /**
   * Target of every CreditSourceManager method in this class, so all business behaviour, including
   * null handling, lives in this injected instance and not here.
   */
  @Inject private CreditSourceManager _creditSourceManager;

  @Inject private AccountManager _accountManager;

  @Inject private PrinterManager _printerManager;

  @Inject private UserManager _userManager;

  /**
   * Used to run entity lookups and the delegate call together inside runInTransaction. Endpoints
   * with no result cast their lambda to Runnable, and endpoints that return a value cast it to
   * TransactionHelper.InTxnRunnable and cast the result back.
   */
  @Inject private TransactionHelper _transactionHelper;

  /**
   * Receives a usage log as a JSON string under "log" and returns the delegate's deny reason,
   * which may be null, as the response body.
   */
  @POST
  @Path("applyExternalAccountFiltersIfRequired/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response applyExternalAccountFiltersIfRequired(Params params) {
    // The value must be the JSON form of UsageLogData, because it is unmarshalled straight into
    // that DTO before being rebuilt into a PrinterUsageLog.
    String serializedPrinterUsageLog = params.getString("log");
    UsageLogData dto =
        DomainMarshaller.unmarshalFromJson(UsageLogData.class, serializedPrinterUsageLog);

    // Unlike the transactional endpoints, this one rebuilds the log and calls the delegate without
    // runInTransaction.
    return Response.ok(applyExternalAccountFiltersIfRequired(toUsageLog(dto))).build();
  }

  /**
   * Nullable because the delegate may return no deny reason.
   */
  @Override
  @Nullable
  public PrintDeniedReasonEnum applyExternalAccountFiltersIfRequired(
      PrinterUsageLog printerUsageLog) {
    return _creditSourceManager.applyExternalAccountFiltersIfRequired(printerUsageLog);
  }

  /**
   * Syncs one user by name, passing this resource's own _userManager as the manager argument.
   */
  @POST
  @Path("syncUserWithExtAccount/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response syncUserWithExtAccount(Params params) {
    String username = params.getString("username");

    // A null ErrorRecorder is passed, so this endpoint supplies no error handler and returns 200
    // with an empty body.
    syncUserWithExtAccount(_userManager, username, null);

    return Response.ok().build();
  }

  @Override
  public void syncUserWithExtAccount(
      UserManager userManager, String userName, @Nullable ErrorRecorder errorHandler) {
    _creditSourceManager.syncUserWithExtAccount(userManager, userName, errorHandler);
  }

  /**
   * Requires both "user" and "account" ids, because each Long is unboxed when the lambda passes it
   * to getUserById and getAccountById.
   */
  @POST
  @Path("updateExtUserAccount/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response updateExtUserAccount(Params params) {
    Long userId = params.getLong("user");
    Long accountId = params.getLong("account");

    // Both lookups happen inside the lambda, so the loaded User and Account come from the same
    // transaction in which updateExtUserAccount runs.
    _transactionHelper.runInTransaction(
        (Runnable) () -> updateExtUserAccount(_userManager.getUserById(userId), _accountManager.getAccountById(accountId)));

    return Response.ok().build();
  }

  @Override
  public void updateExtUserAccount(User user, @Nullable Account account) {
    _creditSourceManager.updateExtUserAccount(user, account);
  }

  /**
   * Looks up a shared account by "pin" for the user named by the "user" id and returns only the
   * account's id.
   */
  @POST
  @Path("getSharedAccountByFullPin/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response getSharedAccountByFullPin(Params params) {
    String fullPin = params.getString("pin");
    Long userId = params.getLong("user");

    Account account = getSharedAccountByFullPin(fullPin, _userManager.getUserById(userId));

    // The body is the account id, or null when no account matches, so callers get a number and not
    // a serialized Account.
    return Response.ok(account != null ? account.getId() : null).build();
  }

  @Override
  public Account getSharedAccountByFullPin(String fullPin, @Nullable User forUser) {
    return _creditSourceManager.getSharedAccountByFullPin(fullPin, forUser);
  }

  /**
   * Named with a trailing 1 because a no-argument isExternalAccountsEnabled already exists as the
   * interface method, and Java cannot have two methods with the same name and parameter list.
   */
  @POST
  @Path("isExternalAccountsEnabled/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response isExternalAccountsEnabled1() {
    // Returns the delegate's boolean as the body; no request parameters are read.
    return Response.ok(isExternalAccountsEnabled()).build();
  }

  @Override
  public boolean isExternalAccountsEnabled() {
    return _creditSourceManager.isExternalAccountsEnabled();
  }

  /**
   * Same decoding path as applyExternalAccountFiltersIfRequired: JSON under "log", then
   * UsageLogData, then PrinterUsageLog, and the double charge goes back as the body.
   */
  @POST
  @Path("calculateAdjustedUsageChargeUsingExternalAccount/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response calculateAdjustedUsageChargeUsingExternalAccount(Params params) {
    String serializedPrinterUsageLog = params.getString("log");
    UsageLogData dto =
        DomainMarshaller.unmarshalFromJson(UsageLogData.class, serializedPrinterUsageLog);

    return Response.ok(calculateAdjustedUsageChargeUsingExternalAccount(toUsageLog(dto))).build();
  }

  @Override
  public double calculateAdjustedUsageChargeUsingExternalAccount(PrinterUsageLog printerUsageLog) {
    return _creditSourceManager.calculateAdjustedUsageChargeUsingExternalAccount(printerUsageLog);
  }

  /**
   * Decodes the usage log the same way and returns the delegate's boolean verdict on whether its
   * accounts may be used.
   */
  @POST
  @Path("isAllowedToUseAccountsForUsageUsingExternalAccount/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response isAllowedToUseAccountsForUsageUsingExternalAccount(Params params) {
    String serializedPrinterUsageLog = params.getString("log");
    UsageLogData dto =
        DomainMarshaller.unmarshalFromJson(UsageLogData.class, serializedPrinterUsageLog);

    return Response.ok(isAllowedToUseAccountsForUsageUsingExternalAccount(toUsageLog(dto))).build();
  }

  @Override
  public boolean isAllowedToUseAccountsForUsageUsingExternalAccount(
      PrinterUsageLog printerUsageLog) {
    return _creditSourceManager.isAllowedToUseAccountsForUsageUsingExternalAccount(printerUsageLog);
  }

  /**
   * Interface method with no HTTP route of its own; the setBalance endpoint below goes through
   * setBalanceTxn by id instead.
   */
  @Override
  public void setBalance(
      Account account, double balance, AccountTransactionType transType, @Nullable String comment) {
    _creditSourceManager.setBalance(account, balance, transType, comment);
  }

  /**
   * Sets an account's balance from "account", "balance", "transType" and "comment". The
   * transaction type arrives as a serialized string.
   */
  @POST
  @Path("setBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response setBalance(Params params) {
    Long accountId = params.getLong("account");
    Double balance = params.getDouble("balance");
    String serializedTransType = params.getString("transType");
    String comment = params.getString("comment");
    // Decoding happens before the delegate is called, so an unparsable transType fails before any
    // balance change.
    AccountTransactionType transType =
        DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);

    // Calls the id-based Txn variant directly rather than loading the Account here, and does not
    // wrap the call in runInTransaction.
    setBalanceTxn(accountId, balance, transType, comment);

    return Response.ok().build();
  }

  /**
   * The id and amount are primitives, so the boxed Long and Double from the endpoint are unboxed
   * at this call and must not be null.
   */
  @Override
  public void setBalanceTxn(
      long accountId,
      double balance,
      AccountTransactionType transType,
      @Nullable String comment) {
    _creditSourceManager.setBalanceTxn(accountId, balance, transType, comment);
  }

  /**
   * No endpoint calls this Account-based overload; the HTTP path uses addCreditUpToLimitTxn with
   * an account id.
   */
  @Override
  public void addCreditUpToLimit(
      Account account,
      double adjustment,
      double limit,
      AccountTransactionType transType,
      @Nullable String comment) {
    _creditSourceManager.addCreditUpToLimit(account, adjustment, limit, transType, comment);
  }

  /**
   * Reads an adjustment and a limit for one account, decodes the transaction type, and then calls
   * the id-based variant.
   */
  @POST
  @Path("addCreditUpToLimit/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response addCreditUpToLimit(Params params) {
    Long accountId = params.getLong("account");
    Double adjustment = params.getDouble("adjustment");
    Double limit = params.getDouble("limit");
    String serializedTransType = params.getString("transType");
    String comment = params.getString("comment");

    AccountTransactionType transType =
        DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);

    // As with setBalance, no runInTransaction wrapper is used, and the id, adjustment and limit
    // are unboxed into primitives here.
    addCreditUpToLimitTxn(accountId, adjustment, limit, transType, comment);

    return Response.ok().build();
  }

  @Override
  public void addCreditUpToLimitTxn(
      long accountId,
      double adjustment,
      double limit,
      AccountTransactionType transType,
      @Nullable String comment) {
    _creditSourceManager.addCreditUpToLimitTxn(accountId, adjustment, limit, transType, comment);
  }

  /**
   * Takes an account id and uses the same id-based call as the syncExternalAccountBalanceTxn
   * endpoint, so both routes behave identically.
   */
  @POST
  @Path("syncExternalAccountBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response syncExternalAccountBalance(Params params) {
    Long accountId = params.getLong("account");

    // The id is passed straight through, so no Account is loaded in this resource, and the error
    // handler is null.
    syncExternalAccountBalanceTxn(accountId, null);

    return Response.ok().build();
  }

  /**
   * Account-based overload with no endpoint in this class; the HTTP routes reach the id-based
   * variant instead.
   */
  @Override
  public void syncExternalAccountBalance(
      Account account, @Nullable ErrorRecorder errorHandler) {
    _creditSourceManager.syncExternalAccountBalance(account, errorHandler);
  }

  /**
   * Syncs balances for the user named by the "user" id.
   */
  @POST
  @Path("syncExternalUserAccountBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response syncExternalUserAccountBalance(Params params) {
    Long userId = params.getLong("user");

    // The user is loaded inside the transaction lambda so that the entity and the sync share one
    // transaction; no error handler is supplied.
    _transactionHelper.runInTransaction(
        (Runnable) () -> syncExternalUserAccountBalance(_userManager.getUserById(userId), null));

    return Response.ok().build();
  }

  @Override
  public void syncExternalUserAccountBalance(User user, @Nullable ErrorRecorder errorHandler) {
    _creditSourceManager.syncExternalUserAccountBalance(user, errorHandler);
  }

  /**
   * Reads "accounts" as a list of id strings and syncs balances from the accounts those ids
   * resolve to.
   */
  @POST
  @Path("syncExternalUserAccountBalanceFromAccounts/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response syncExternalUserAccountBalanceFromAccounts(Params params) {
    List<String> accountIds = params.getStringList("accounts");

    _transactionHelper.runInTransaction(
        (Runnable) () -> {
          // Each id string goes through Long.parseLong, so a non-numeric entry throws
          // NumberFormatException before any sync starts. The list keeps request order, for
          // example ["7","3"] becomes the accounts for ids 7 and 3 in that order.
          List<Account> accounts =
              accountIds.stream()
                  .map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId)))
                  .collect(Collectors.toList());

          syncExternalUserAccountBalanceFromAccounts(accounts, null);
        });

    return Response.ok().build();
  }

  @Override
  public void syncExternalUserAccountBalanceFromAccounts(
      List<Account> accounts, @Nullable ErrorRecorder errorHandler) {
    _creditSourceManager.syncExternalUserAccountBalanceFromAccounts(accounts, errorHandler);
  }

  /**
   * Route for the id-based balance sync; it differs from the syncExternalAccountBalance endpoint
   * only in its path.
   */
  @POST
  @Path("syncExternalAccountBalanceTxn/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response syncExternalAccountBalanceTxn(Params params) {
    Long accountId = params.getLong("account");

    syncExternalAccountBalanceTxn(accountId, null);

    return Response.ok().build();
  }

  @Override
  public void syncExternalAccountBalanceTxn(
      long accountId, @Nullable ErrorRecorder errorHandler) {
    _creditSourceManager.syncExternalAccountBalanceTxn(accountId, errorHandler);
  }

  /**
   * Charges a usage log against a list of accounts; both the ids and the log come from the
   * request.
   */
  @POST
  @Path("chargeForUsage/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response chargeForUsage(Params params) {
    List<String> accountIds = params.getStringList("accounts");
    String serializedUsageLogData = params.getString("log");

    _transactionHelper.runInTransaction(
        (Runnable) () -> {
          // Accounts are resolved first, in request order, because the same list is needed both to
          // build the usage log and as the charge targets.
          List<Account> accounts =
              accountIds.stream()
                  .map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId)))
                  .collect(Collectors.toList());

          UsageLogData dto =
              DomainMarshaller.unmarshalFromJson(UsageLogData.class, serializedUsageLogData);
          // The two-argument toUsageLog is used here so the rebuilt log is given the accounts just
          // loaded, and chargeForUsage receives that same list.
          UsageLog usageLog = toUsageLog(dto, accounts);

          chargeForUsage(accounts, usageLog);
        });

    return Response.ok().build();
  }

  @Override
  public void chargeForUsage(List<Account> accounts, UsageLog usage) {
    _creditSourceManager.chargeForUsage(accounts, usage);
  }

  /**
   * Two-argument-comment overload with no route here; it forwards unchanged.
   */
  @Override
  public void adjustBalance(Account account, double adjustment, String comment) {
    _creditSourceManager.adjustBalance(account, adjustment, comment);
  }

  @Override
  public long adjustBalance(
      Account account, double adjustment, AccountTransactionType transType, @Nullable String comment) {
    return _creditSourceManager.adjustBalance(account, adjustment, transType, comment);
  }

  /**
   * Id-based variant with no route here. The adjustBalance endpoint goes through
   * adjustBalanceForExtDevice instead.
   */
  @Override
  public long adjustBalanceTxn(
      long accountId,
      double adjustment,
      AccountTransactionType transType,
      @Nullable String comment) {
    return _creditSourceManager.adjustBalanceTxn(accountId, adjustment, transType, comment);
  }

  /**
   * Adjusts one account's balance, optionally tied to a printer named by "device", and returns the
   * long result from the delegate.
   */
  @POST
  @Path("adjustBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response adjustBalance(Params params) {
    Long accountId = params.getLong("account");
    Double adjustment = params.getDouble("adjustment");
    String serializedTransType = params.getString("transType");
    String comment = params.getString("comment");
    // The device id is optional: it is the only id here checked for null before a lookup.
    Long deviceId = params.getLong("device");

    // The InTxnRunnable cast lets the lambda return a value, which is cast back to Long to become
    // the response body.
    Long result =
        (Long)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> {
                  AccountTransactionType transType =
                      DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);

                  // A missing device id yields a null Printer, which adjustBalanceForExtDevice
                  // accepts as @Nullable. Otherwise the printer is loaded in the same transaction.
                  Printer device =
                      deviceId != null ? _printerManager.getPrinterById(deviceId) : null;

                  return adjustBalanceForExtDevice(
                      _accountManager.getAccountById(accountId), adjustment, transType, comment, device);
                });

    return Response.ok(result).build();
  }

  @Override
  public long adjustBalanceForExtDevice(
      Account account,
      double adjustment,
      AccountTransactionType transType,
      String comment,
      @Nullable Printer extDevice) {
    return _creditSourceManager.adjustBalanceForExtDevice(
        account, adjustment, transType, comment, extDevice);
  }

  /**
   * Re-costs an existing print usage to "cost" and adjusts the account by the change, all from one
   * request.
   */
  @POST
  @Path("adjustPrintUsageCostAndAdjustAccount/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response adjustPrintUsageCostAndAdjustAccount(Params params) {
    String serializedUsageLogData = params.getString("log");
    Double newCost = params.getDouble("cost");
    String serializedTransType = params.getString("transType");
    String comment = params.getString("comment");

    // The log is rebuilt and the type decoded inside the transaction, so the entities that
    // toUsageLog loads share it with the adjustment.
    _transactionHelper.runInTransaction(
        (Runnable) () -> {
          UsageLogData dto =
              DomainMarshaller.unmarshalFromJson(UsageLogData.class, serializedUsageLogData);
          PrinterUsageLog usageLog = toUsageLog(dto);
          AccountTransactionType transType =
              DomainMarshaller.unmarshalAccountTransactionType(serializedTransType);

          adjustPrintUsageCostAndAdjustAccount(usageLog, newCost, transType, comment);
        });

    return Response.ok().build();
  }

  @Override
  public void adjustPrintUsageCostAndAdjustAccount(
      PrinterUsageLog usage,
      double newCost,
      AccountTransactionType accountTxnType,
      @Nullable String comment) {
    _creditSourceManager.adjustPrintUsageCostAndAdjustAccount(
        usage, newCost, accountTxnType, comment);
  }

  /**
   * Moves "amount" from the "from" account to the "to" account. Both ids and the amount must be
   * present, because each is unboxed when the lambda runs.
   */
  @POST
  @Path("transfer/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response transfer(Params params) {
    Long fromAccountId = params.getLong("from");
    Long toAccountId = params.getLong("to");
    Double amount = params.getDouble("amount");
    String comment = params.getString("comment");

    // Both accounts are loaded in the same transaction as the transfer, so the debit and credit
    // see entities from one transaction.
    _transactionHelper.runInTransaction(
        (Runnable) () ->
            transfer(
                _accountManager.getAccountById(fromAccountId),
                _accountManager.getAccountById(toAccountId),
                amount,
                comment));

    return Response.ok().build();
  }

  @Override
  public void transfer(Account fromAccount, Account toAccount, double amount, String comment) {
    _creditSourceManager.transfer(fromAccount, toAccount, amount, comment);
  }

  /**
   * Refunds part or all of a print usage. Besides the log, it reads the refund "amount", a
   * "comment" and an "autoRefund" flag.
   */
  @POST
  @Path("refundPrintUsage/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response refundPrintUsage(Params params) {
    String serializedUsageLogData = params.getString("log");
    Double refundAmount = params.getDouble("amount");
    String comment = params.getString("comment");
    // The flag is a boxed Boolean from Params, and it is unboxed when passed to refundPrintUsage,
    // so it has to be present.
    Boolean autoRefund = params.getBoolean("autoRefund");

    _transactionHelper.runInTransaction(
        (Runnable) () -> {
          UsageLogData dto =
              DomainMarshaller.unmarshalFromJson(UsageLogData.class, serializedUsageLogData);
          PrinterUsageLog usageLog = toUsageLog(dto);

          refundPrintUsage(usageLog, refundAmount, comment, autoRefund);
        });

    return Response.ok().build();
  }

  @Override
  public void refundPrintUsage(
      PrinterUsageLog usage, double refundAmount, String comment, boolean autoRefund) {
    _creditSourceManager.refundPrintUsage(usage, refundAmount, comment, autoRefund);
  }

  /**
   * Request-side wrapper for performAccountTopupIfRequired; it reads the user name, account ids,
   * cost and usage "details" strings.
   */
  @POST
  @Path("performAccountTopupIfRequired1/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response performAccountTopupIfRequired1(Params params) {
    String userName = params.getString("username");
    List<String> accountIds = params.getStringList("accounts");
    Double cost = params.getDouble("cost");
    List<String> usageList = params.getStringList("details");

    _transactionHelper.runInTransaction(
        (Runnable) () -> {
          List<Account> accounts =
              accountIds.stream()
                  .map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId)))
                  .collect(Collectors.toList());

          // The "details" list is turned into a String-to-String map by DomainMarshaller inside
          // the transaction, after the accounts are resolved.
          Map<String, String> usageDetails = DomainMarshaller.unmarshalUsageDetails(usageList);

          performAccountTopupIfRequired(userName, accounts, cost, usageDetails);
        });

    return Response.ok().build();
  }

  @Override
  public void performAccountTopupIfRequired(
      String userName,
      List<Account> accountsToCharge,
      double usageCost,
      Map<String, String> usageDetails) {
    _creditSourceManager.performAccountTopupIfRequired(
        userName, accountsToCharge, usageCost, usageDetails);
  }

  /**
   * Returns the user's external balances as a map keyed by String, which the JSON producer writes
   * as the response body.
   */
  @POST
  @Path("lookUpExternalUserBalances/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response lookUpExternalUserBalances(Params params) {
    Long userId = params.getLong("user");

    // The InTxnRunnable result is cast to a raw Map, so the declared Map<String, Double> type is
    // not checked at runtime.
    Map<String, Double> balances =
        (Map)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> lookUpExternalUserBalances(_userManager.getUserById(userId)));

    return Response.ok(balances).build();
  }

  @Override
  public Map<String, Double> lookUpExternalUserBalances(User user) {
    return _creditSourceManager.lookUpExternalUserBalances(user);
  }

  /**
   * Returns one Double for the user, the combined figure from the delegate, with the user loaded
   * inside the transaction.
   */
  @POST
  @Path("lookUpTotalInternalAndExternalUserBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response lookUpTotalInternalAndExternalUserBalance(Params params) {
    Long userId = params.getLong("user");

    Double balance =
        (Double)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> lookUpTotalInternalAndExternalUserBalance(_userManager.getUserById(userId)));

    return Response.ok(balance).build();
  }

  @Override
  public Double lookUpTotalInternalAndExternalUserBalance(User user) {
    return _creditSourceManager.lookUpTotalInternalAndExternalUserBalance(user);
  }

  @POST
  @Path("lookUpTotalExternalUserBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response lookUpTotalExternalUserBalance(Params params) {
    Long userId = params.getLong("user");

    Double balance =
        (Double)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> lookUpTotalExternalUserBalance(_userManager.getUserById(userId)));

    return Response.ok(balance).build();
  }

  @Override
  public Double lookUpTotalExternalUserBalance(User user) {
    return _creditSourceManager.lookUpTotalExternalUserBalance(user);
  }

  /**
   * Returns the internal and external balances as a two-element JSON array.
   */
  @POST
  @Path("lookUpInternalAndExternalUserBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response lookUpInternalAndExternalUserBalance(Params params) {
    Long userId = params.getLong("user");

    Pair<Double, Double> pair =
        (Pair)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> lookUpInternalAndExternalUserBalance(_userManager.getUserById(userId)));

    // Pair is unpacked into a list so the body is a plain array: get0 first, then get1. A pair of
    // (12.5, 3.0) is sent as [12.5, 3.0].
    List<Double> list = new LinkedList<>();
    list.add(pair.get0());
    list.add(pair.get1());

    return Response.ok(list).build();
  }

  @Override
  public Pair<Double, Double> lookUpInternalAndExternalUserBalance(User user) {
    return _creditSourceManager.lookUpInternalAndExternalUserBalance(user);
  }

  /**
   * The route name does not match the Java method name: the route is
   * syncExternalAccountsAndGetAvailableCreditAndBalance, and the handler resolves the user and
   * accounts and calls that method.
   */
  @POST
  @Path("syncExternalAccountsAndGetAvailableCreditAndBalance/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response getAvailableTopUpOnDemandCredit(Params params) {
    Long userId = params.getLong("user");
    List<String> accountIds = params.getStringList("accounts");

    CreditAndBalance cnb =
        (CreditAndBalance)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> {
                  List<Account> accounts =
                      accountIds.stream()
                          .map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId)))
                          .collect(Collectors.toList());

                  return syncExternalAccountsAndGetAvailableCreditAndBalance(
                      _userManager.getUserById(userId), accounts);
                });

    // The CreditAndBalance result is serialized with marshalAsJson, so the body is that JSON
    // string rather than an object left to the JAX-RS provider.
    return Response.ok(DomainMarshaller.marshalAsJson(cnb)).build();
  }

  @Override
  public CreditAndBalance syncExternalAccountsAndGetAvailableCreditAndBalance(
      User user, List<Account> accountsToCharge) {
    return _creditSourceManager.syncExternalAccountsAndGetAvailableCreditAndBalance(
        user, accountsToCharge);
  }

  /**
   * First of two allowBalanceAdjustment routes; the numeric suffixes keep the two Params handlers
   * from sharing one Java signature.
   */
  @POST
  @Path("allowBalanceAdjustment1/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response allowBalanceAdjustment1(Params params) {
    String userName = params.getString("username");
    List<String> accountIds = params.getStringList("accounts");
    Double amount = params.getDouble("amount");

    List<String> usageList = params.getStringList("details");
    // Unlike performAccountTopupIfRequired1, the usage details are decoded before the transaction
    // starts, so a bad details list fails without opening one.
    Map<String, String> usageDetails = DomainMarshaller.unmarshalUsageDetails(usageList);

    Boolean allowed =
        (Boolean)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> {
                  List<Account> accounts =
                      accountIds.stream()
                          .map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId)))
                          .collect(Collectors.toList());

                  return allowBalanceAdjustment(userName, accounts, amount, usageDetails);
                });

    return Response.ok(allowed).build();
  }

  @Override
  public boolean allowBalanceAdjustment(
      String chargeToUserName,
      List<Account> accountsToCharge,
      double amount,
      Map<String, String> usageDetails) {
    return _creditSourceManager.allowBalanceAdjustment(
        chargeToUserName, accountsToCharge, amount, usageDetails);
  }

  /**
   * Second variant: it checks a charge against a set of accounts and a set of job owner names, not
   * usage details.
   */
  @POST
  @Path("allowBalanceAdjustment2/{uuid}")
  @Consumes("application/json")
  @Produces("application/json")
  public Response allowBalanceAdjustment2(Params params) {
    String userName = params.getString("username");
    List<String> accountIds = params.getStringList("accounts");
    List<String> owners = params.getStringList("owners");
    Double amount = params.getDouble("amount");

    Boolean allowed =
        (Boolean)
            _transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable) () -> {
                  // Collected into a Set because the target overload takes Set<Account>, so
                  // request order is not kept.
                  Set<Account> accounts =
                      accountIds.stream()
                          .map(accountId -> _accountManager.getAccountById(Long.parseLong(accountId)))
                          .collect(Collectors.toSet());

                  // Owner names are copied into a HashSet, so a repeated name such as
                  // ["ann","ann"] is passed once.
                  return allowBalanceAdjustment(userName, accounts, new HashSet<>(owners), amount);
                });

    return Response.ok(allowed).build();
  }

  @Override
  public boolean allowBalanceAdjustment(
      @Nullable String chargeToUserName, Set<Account> allAccounts, Set<String> jobOwners, double amount) {
    return _creditSourceManager.allowBalanceAdjustment(
        chargeToUserName, allAccounts, jobOwners, amount);
  }

  /**
   * Rebuilds a PrinterUsageLog from the DTO, giving DomainDtoMarshaller the printer, user and
   * account managers to resolve the ids the DTO holds.
   */
  private PrinterUsageLog toUsageLog(UsageLogData dto) {
    return DomainDtoMarshaller.toUsageLog(
        dto, _printerManager, _userManager, _accountManager);
  }

  /**
   * Variant used by chargeForUsage that also hands over already-loaded accounts, so the rebuilt
   * log uses that list for its accounts.
   */
  private PrinterUsageLog toUsageLog(UsageLogData dto, List<Account> accounts) {
    return DomainDtoMarshaller.toUsageLog(
        dto, accounts, _printerManager, _userManager, _accountManager);
  }

}
