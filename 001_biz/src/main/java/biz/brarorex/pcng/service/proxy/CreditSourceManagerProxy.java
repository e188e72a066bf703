/*
 * Forwards credit-source operations from a site server to a master through the post helpers of
 * ProxyBase. Each method packs its arguments into a multivalued string map and posts it under an
 * operation name, then maps any reply into its return type. The map holds account, user and device
 * ids, JSON-marshalled usage logs and marshalled transaction types. Many calls first ask
 * isExternalAccountsEnabled, which caches the master's answer in a field until onServerStateChange
 * clears it. When it is off, those calls return early, return the log's own cost, or fall back to
 * the local AccountManager, which setAccountManager must inject first.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.tuple.Pair;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;

/**
 * Registered as a bean only when the siteServer Spring profile is active; the constructor hands
 * ProxyBase the base path /master/credit-source.
 */
@Profile("siteServer")
public class CreditSourceManagerProxy extends ProxyBase implements CreditSourceManager {

  /**
   * Local account lookup, used to turn ids returned by the master into Account objects and as the
   * PIN fallback when external accounts are off. It stays null until setAccountManager runs.
   */
  private AccountManager _accountManager;

  /**
   * Form key for the full PIN; sensitiveAttributes also reports it to ProxyBase, so that value is
   * singled out from the other parameters.
   */
  private static final String PIN_PARAM = "pin";

  public CreditSourceManagerProxy() {
    super("/master/credit-source");
  }

  /**
   * Cached answer of the remote isExternalAccountsEnabled call; null means not fetched yet or
   * cleared by a state change. Read and written only inside the two synchronized methods, so they
   * share the instance lock.
   */
  @Nullable private Boolean _isExternalAccountsEnabled;

  @Override
  protected List<String> sensitiveAttributes() {
    return Collections.singletonList(PIN_PARAM);
  }

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @EventListener
  public synchronized void onServerStateChange(ServerStateEnum state) {
    logger.debug("Handling state change {}", state);
    // forget the cached external accounts status so the next check fetches it again
    if (!state.equals(ServerStateEnum.PRIMARY) && state != ServerStateEnum.OFFLINE) {
      _isExternalAccountsEnabled = null;
    }
  }

  @Nullable
  @Override
  public PrintDeniedReasonEnum applyExternalAccountFiltersIfRequired(
      PrinterUsageLog printerUsageLog) {
    // With external accounts off the caller gets null, the same result as an empty reply from the
    // master.
    if (!isExternalAccountsEnabled()) {
      return null;
    }
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    // The usage log is sent as the JSON of its UsageLogData DTO under the key log; every call
    // below that carries a log uses this same encoding.
    params.putSingle(
        "log",
        DomainMarshaller.marshalAsJson(
            DomainDtoMarshaller.UsageLogData.fromUsageLog(printerUsageLog)));
    // An empty reply becomes null rather than a deny reason.
    return postWithOptionalResponse(
            "applyExternalAccountFiltersIfRequired", params, PrintDeniedReasonEnum.class)
        .orElse(null);
  }

  @Override
  public void syncUserWithExtAccount(
      UserManager userManager, String userName, @Nullable ErrorRecorder ignored) {
    if (!isExternalAccountsEnabled()) {
      return;
    }
    // Only the user name is posted; the UserManager and ErrorRecorder arguments stay local.
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", userName);
    post("syncUserWithExtAccount", params);
  }

  @Override
  public void updateExtUserAccount(User user, @Nullable Account account) {
    if (!isExternalAccountsEnabled()) {
      return;
    }
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("user", String.valueOf(user.getId()));
    // A null account is sent as an empty string, so the key is still present; for example, user 42
    // with no account posts user=42 and account=''.
    params.putSingle(
        "account", String.valueOf(account == null ? "" : account.getId()));
    post("updateExtUserAccount", params);
  }

  @Override
  public Account getSharedAccountByFullPin(String fullPin, @Nullable User forUser) {
    if (!isExternalAccountsEnabled()) {
      // With external accounts off the PIN is resolved by the local AccountManager, and the master
      // is not contacted.
      return _accountManager.getSharedAccountByFullPin(fullPin, forUser);
    }
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle(PIN_PARAM, fullPin);
    // A null user is sent as an empty string, the same way updateExtUserAccount sends a null
    // account.
    params.putSingle("user", String.valueOf(forUser == null ? "" : forUser.getId()));
    // The master replies with an account id, which is then loaded through the local
    // AccountManager; no reply yields null.
    return postWithOptionalResponse("getSharedAccountByFullPin", params, Long.class)
        .map(id -> _accountManager.getAccountById(id))
        .orElse(null);
  }

  @Override
  public synchronized boolean isExternalAccountsEnabled() {
    // Lazy fetch: only the first call after construction or after a reset posts, and later calls
    // reuse the field. Because the method is synchronized, concurrent first callers trigger a
    // single post.
    if (_isExternalAccountsEnabled == null) {
      _isExternalAccountsEnabled = post("isExternalAccountsEnabled", null, Boolean.class);
    }
    return _isExternalAccountsEnabled;
  }

  @Override
  public double calculateAdjustedUsageChargeUsingExternalAccount(PrinterUsageLog printerUsageLog) {

    if (!isExternalAccountsEnabled()) {
      // Disabled means no adjustment: the charge is simply the log's own usage cost.
      return printerUsageLog.getUsageCost();
    }
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle(
        "log",
        DomainMarshaller.marshalAsJson(
            DomainDtoMarshaller.UsageLogData.fromUsageLog(printerUsageLog)));

    // Returns the adjusted charge as computed by the master.
    return post(
        "calculateAdjustedUsageChargeUsingExternalAccount", params, Double.class);
  }

  @Override
  public boolean isAllowedToUseAccountsForUsageUsingExternalAccount(
      PrinterUsageLog printerUsageLog) {
    // Unlike its neighbours, this method skips the isExternalAccountsEnabled check and always
    // posts.
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle(
        "log",
        DomainMarshaller.marshalAsJson(
            DomainDtoMarshaller.UsageLogData.fromUsageLog(printerUsageLog)));

    return post(
        "isAllowedToUseAccountsForUsageUsingExternalAccount", params, Boolean.class);
  }

  @Override
  public void setBalance(
      Account account,
      double balance,
      AccountTransactionType transType,
      @Nullable String comment) {
    // The Account overload delegates to the id-based Txn variant, so both post the same setBalance
    // operation.
    setBalanceTxn(account.getId(), balance, transType, comment);
  }

  @Override
  public void setBalanceTxn(
      long accountId,
      double balance,
      AccountTransactionType transType,
      @Nullable String comment) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("account", String.valueOf(accountId));
    params.putSingle("balance", String.valueOf(balance));
    // The transaction type is sent in the form produced by DomainMarshaller rather than as the
    // enum name directly.
    params.putSingle("transType", DomainMarshaller.marshalAccountTransactionType(transType));
    params.putSingle("comment", comment);
    post("setBalance", params);
  }

  @Override
  public void addCreditUpToLimit(
      Account account,
      double adjustment,
      double limit,
      AccountTransactionType transType,
      @Nullable String comment) {
    // Delegates by id, so both overloads post the same addCreditUpToLimit operation with
    // adjustment and limit as decimal strings.
    addCreditUpToLimitTxn(account.getId(), adjustment, limit, transType, comment);
  }

  @Override
  public void addCreditUpToLimitTxn(
      long accountId,
      double adjustment,
      double limit,
      AccountTransactionType transType,
      @Nullable String comment) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("account", String.valueOf(accountId));
    params.putSingle("adjustment", String.valueOf(adjustment));
    params.putSingle("limit", String.valueOf(limit));
    params.putSingle("transType", DomainMarshaller.marshalAccountTransactionType(transType));
    params.putSingle("comment", comment);
    post("addCreditUpToLimit", params);
  }

  @Override
  public void syncExternalAccountBalance(
      Account account, @Nullable ErrorRecorder errorRecorder) {
    if (!isExternalAccountsEnabled()) {
      return;
    }
    // The ErrorRecorder is not sent; only the account id is.
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("account", String.valueOf(account.getId()));
    post("syncExternalAccountBalance", params);
  }

  @Override
  public void syncExternalUserAccountBalance(
      User user, @Nullable ErrorRecorder errorRecorder) {
    if (!isExternalAccountsEnabled()) {
      return;
    }
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("user", String.valueOf(user.getId()));
    post("syncExternalUserAccountBalance", params);
  }

  @Override
  public void syncExternalUserAccountBalanceFromAccounts(
      List<Account> accounts, @Nullable ErrorRecorder errorRecorder) {
    if (!isExternalAccountsEnabled()) {
      return;
    }
    // Accounts are sent as a repeated accounts key holding one string id per account; an empty
    // list still posts, with an empty value list.
    var list = accounts.stream().map(a -> String.valueOf(a.getId())).collect(Collectors.toList());
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.put("accounts", list);
    post("syncExternalUserAccountBalanceFromAccounts", params);
  }

  @Override
  public void syncExternalAccountBalanceTxn(
      long accountId, @Nullable ErrorRecorder errorRecorder) {
    if (!isExternalAccountsEnabled()) {
      return;
    }
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("account", String.valueOf(accountId));
    post("syncExternalAccountBalanceTxn", params);
  }

  @Override
  public void chargeForUsage(List<Account> accounts, UsageLog usage) {
    // Only PrinterUsageLog is accepted; any other implementation throws before anything is posted,
    // and the message names the runtime class.
    if (!(usage instanceof PrinterUsageLog)) {
      throw new ApplicationException(
          "chargeForUsage method received '"
              + "UsageLog"
              + "' implementation of the '"
              + usage.getClass()
              + "' class.");
    }
    var list =
        accounts.stream().map(a -> String.valueOf(a.getId())).collect(Collectors.toList());
    var dto = DomainDtoMarshaller.UsageLogData.fromUsageLog(usage);
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    // Account ids and the log travel together, so the master charges exactly the listed accounts
    // for this one log.
    params.put("accounts", list);
    params.putSingle("log", DomainMarshaller.marshalAsJson(dto));
    post("chargeForUsage", params);
  }

  @Override
  public void adjustBalance(Account account, double adjustment, String comment) {
    // This void overload fixes the transaction type to ADJUST and discards the returned value;
    // every adjustBalance path ends in adjustBalanceForExtDevice.
    adjustBalanceForExtDevice(
        account, adjustment, AccountTransactionType.ADJUST, comment, null);
  }

  @Override
  public long adjustBalance(
      Account account,
      double adjustment,
      AccountTransactionType accountTransType,
      @Nullable String comment) {
    return adjustBalanceForExtDevice(
        account, adjustment, accountTransType, comment, null);
  }

  @Override
  public long adjustBalanceTxn(
      long accountId,
      double adjustment,
      AccountTransactionType accountTransType,
      @Nullable String comment) {
    // The id is resolved locally first; an unknown id throws IllegalArgumentException and nothing
    // is posted.
    var account = _accountManager.getAccountById(accountId);
    if (account == null) {
      throw new IllegalArgumentException("account with id " + accountId + " does not exist");
    }
    return adjustBalanceForExtDevice(
        account, adjustment, accountTransType, comment, null);
  }

  @Override
  public long adjustBalanceForExtDevice(
      Account account,
      double adjustment,
      AccountTransactionType accountTransType,
      @Nullable String comment,
      @Nullable Printer extDevice) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("account", String.valueOf(account.getId()));
    params.putSingle("adjustment", String.valueOf(adjustment));
    params.putSingle("transType", DomainMarshaller.marshalAccountTransactionType(accountTransType));
    params.putSingle("comment", comment);
    // The device key is sent only when a device is given, so plain adjustments omit it entirely.
    if (extDevice != null) {
      params.putSingle("device", String.valueOf(extDevice.getId()));
    }
    // Posts under the operation name adjustBalance and returns the long the master replies with.
    return post("adjustBalance", params, Long.class);
  }

  @Override
  public void adjustPrintUsageCostAndAdjustAccount(
      PrinterUsageLog usage,
      double newCost,
      AccountTransactionType accountTxnType,
      @Nullable String comment) {
    var dto = DomainDtoMarshaller.UsageLogData.fromUsageLog(usage);
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("log", DomainMarshaller.marshalAsJson(dto));
    // The new cost is sent next to the serialized log, so the master has both the old and the new
    // charge.
    params.putSingle("cost", String.valueOf(newCost));
    params.putSingle("transType", DomainMarshaller.marshalAccountTransactionType(accountTxnType));
    params.putSingle("comment", comment);
    post("adjustPrintUsageCostAndAdjustAccount", params);
  }

  @Override
  public void transfer(
      Account fromAccount, Account toAccount, double amount, String comment) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("from", String.valueOf(fromAccount.getId()));
    params.putSingle("to", String.valueOf(toAccount.getId()));
    params.putSingle("amount", String.valueOf(amount));
    params.putSingle("comment", comment);
    post("transfer", params);
  }

  @Override
  public void refundPrintUsage(
      PrinterUsageLog usage,
      double refundAmount,
      String comment,
      boolean autoRefund) {
    var dto = DomainDtoMarshaller.UsageLogData.fromUsageLog(usage);
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("log", DomainMarshaller.marshalAsJson(dto));
    params.putSingle("amount", String.valueOf(refundAmount));
    params.putSingle("comment", comment);
    // The boolean travels as the string true or false.
    params.putSingle("autoRefund", String.valueOf(autoRefund));
    post("refundPrintUsage", params);
  }

  @Override
  public void performAccountTopupIfRequired(
      String userName,
      List<Account> accountsToCharge,
      double usageCost,
      Map<String, String> usageDetails) {
    var accountIds =
        accountsToCharge.stream()
            .map(a -> String.valueOf(a.getId()))
            .collect(Collectors.toList());
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", userName);
    params.put("accounts", accountIds);
    params.putSingle("cost", String.valueOf(usageCost));
    // Usage details are marshalled into a list of strings and sent as a repeated details key.
    params.put("details", DomainMarshaller.marshalUsageDetails(usageDetails));
    post("performAccountTopupIfRequired1", params);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Map<String, Double> lookUpExternalUserBalances(User user) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("user", String.valueOf(user.getId()));
    // The reply is read as a raw Map, so its value types are not checked here even though callers
    // receive a Map of String to Double.
    return post("lookUpExternalUserBalances", params, Map.class);
  }

  @Override
  public Double lookUpTotalInternalAndExternalUserBalance(User user) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("user", String.valueOf(user.getId()));
    return post("lookUpTotalInternalAndExternalUserBalance", params, Double.class);
  }

  @Override
  public Double lookUpTotalExternalUserBalance(User user) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("user", String.valueOf(user.getId()));
    return post("lookUpTotalExternalUserBalance", params, Double.class);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public Pair<Double, Double> lookUpInternalAndExternalUserBalance(User user) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("user", String.valueOf(user.getId()));
    // Expects a reply list of at least two numbers; element 0 becomes the pair's first value and
    // element 1 its second, so [12.5, 3.0] gives (12.5, 3.0).
    List<Double> list = post("lookUpInternalAndExternalUserBalance", params, List.class);
    return Pair.from(list.get(0), list.get(1));
  }

  @Override
  public CreditAndBalance syncExternalAccountsAndGetAvailableCreditAndBalance(
      User user, List<Account> accountsToCharge) {
    var accounts =
        accountsToCharge.stream()
            .map(a -> String.valueOf(a.getId()))
            .collect(Collectors.toList());
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("user", String.valueOf(user.getId()));
    params.put("accounts", accounts);
    // The reply is read as a JSON string and unmarshalled into CreditAndBalance locally.
    var result = post("syncExternalAccountsAndGetAvailableCreditAndBalance", params, String.class);
    return DomainMarshaller.unmarshalFromJson(CreditAndBalance.class, result);
  }

  @Override
  public boolean allowBalanceAdjustment(
      String chargeToUserName,
      List<Account> accountsToCharge,
      double amount,
      Map<String, String> usageDetails) {

    var accounts =
        accountsToCharge.stream()
            .map(a -> String.valueOf(a.getId()))
            .collect(Collectors.toList());
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", chargeToUserName);
    params.put("accounts", accounts);
    params.putSingle("amount", String.valueOf(amount));
    params.put("details", DomainMarshaller.marshalUsageDetails(usageDetails));

    // The two allowBalanceAdjustment overloads post under distinct operation names, ending in 1
    // and 2, because their parameter sets differ.
    return post("allowBalanceAdjustment1", params, Boolean.class);
  }

  @Override
  public boolean allowBalanceAdjustment(
      @Nullable String chargeToUserName,
      Set<Account> allAccounts,
      Set<String> jobOwners,
      double amount) {

    var accounts =
        allAccounts.stream().map(a -> String.valueOf(a.getId())).collect(Collectors.toList());
    // The owner set is copied into a list because the multivalued map stores lists of values.
    var owners = new ArrayList<String>();
    owners.addAll(jobOwners);
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    // chargeToUserName may be null in this overload.
    params.putSingle("username", chargeToUserName);
    params.put("accounts", accounts);
    params.put("owners", owners);
    params.putSingle("amount", String.valueOf(amount));

    return post("allowBalanceAdjustment2", params, Boolean.class);
  }

  /**
   * Setter injection; it must run before getSharedAccountByFullPin, adjustBalanceTxn or any other
   * path that dereferences the account manager.
   */
  public void setAccountManager(AccountManager accountManager) {
    _accountManager = accountManager;
  }
}
