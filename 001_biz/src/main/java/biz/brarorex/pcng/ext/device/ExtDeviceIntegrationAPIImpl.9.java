package biz.brarorex.pcng.ext.device;
import biz.brarorex.pcng.common.card.CardNumberConverter;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.ext.device.card.CardNumberConverterFactory;
import biz.brarorex.pcng.ext.device.card.CardNumberConverterNotAllowedException;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtDeviceIntegrationAPIOperations;
import biz.brarorex.pcng.service.PrintEventUpdater;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;
import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service("extDeviceIntegrationAPI")
public class ExtDeviceIntegrationAPIImpl implements ExtDeviceIntegrationAPI, ApplicationContextAware {
  private static final Logger logger = LoggerFactory.getLogger(ExtDeviceIntegrationAPIImpl.class);

  private PrinterManager printerManager;
  private ConfigManager configManager;
  private AccountManager accountManager;
  private UserManager userManager;
  private ReleaseStationManager releaseStationManager;
  private CreditUtilities creditUtilities;
  private ApplicationLogManager applicationLogManager;
  private TransactionHelper transactionHelper;
  private CreditSourceManager creditSourceManager;
  private ExtDeviceReleaseAPI extDeviceReleaseAPI;
  private ExtDeviceIntegrationAPIOperations extDeviceIntegrationAPIOperations;
  private PrintEventUpdater printEventUpdater;

  private String applyCardNoConverters(final long deviceId, final String cardNumber) {
    String convertorsString = "";
    if (deviceId >= 0) {
      convertorsString = getDeviceConfig(deviceId, "ext-device.card-no-converter");
    }
    // The device setting wins. A blank value or the literal GLOBAL defers to the server-wide
    // setting. A negative deviceId skips the device lookup.
    if (StringUtils.isBlank(convertorsString) || convertorsString.equals("GLOBAL")) {
      convertorsString = configManager.getString("ext-device.card-no-converter");
    }
    // With no converter configured at either level, the number is left untouched.
    if (StringUtils.isBlank(convertorsString)) {
      return cardNumber;
    }

    logger.debug("Applying card converter: {}", convertorsString);

    String newCardNumber = cardNumber;

    try {
      Splitter splitter = Splitter.onPattern("[\\|\\;]").trimResults().omitEmptyStrings(); // converters may be separated by '|' or ';'
      // Converters run in the listed order, each taking the previous output. "A|B" applies A then
      // B, and "A; ;B" gives the same two entries because blanks are trimmed and dropped.
      for (String type : splitter.split(convertorsString)) {
        logger.debug("Applying converter '{}' to number: '{}'", type, newCardNumber);
        CardNumberConverter converter = CardNumberConverterFactory.createConverter(type);
        newCardNumber = converter.convert(newCardNumber);
        logger.debug("Card number after conversion: '{}'", newCardNumber);
      }
    } catch (CardNumberConverterNotAllowedException e) {
      // A disallowed converter script ends the chain. The warning is logged and the number as
      // converted by the converters before it is returned, not the original input.
      applicationLogManager.logWarn(getClass(), "ExtDeviceIntegrationAPI.card-number-converter-script-not-allowed", new String[] {
          e.getConverterScriptPath(),
          "security.card-no-converter-script.path-allow-list"
      });
    } catch (Exception e) {
      // Any other failure drops every conversion made in this call and returns the input
      // unchanged.
      logger.warn("Problem applying card number converter: {}", e.getMessage());
      logger.debug("Converter exception.", e);
      return cardNumber; // on failure, return the original number
    }

    return newCardNumber;
  }

  private String applyCardNoRegex(final long deviceId, String cardNumber) {
    String cardRegex = "";
    if (deviceId >= 0) {
      cardRegex = getDeviceConfig(deviceId, "ext-device.card-no-regex");
    }

    // The fallback rules match the converters: device first, then the global setting when blank or
    // GLOBAL.
    if (StringUtils.isBlank(cardRegex) || cardRegex.equals("GLOBAL")) {
      cardRegex = configManager.getString("ext-device.card-no-regex");
    }

    if (StringUtils.isBlank(cardRegex)) {
      return cardNumber;
    }

    Pattern re;
    try {
      // An invalid pattern is logged to both logs, and the raw number is used.
      re = Pattern.compile(cardRegex);
    } catch (PatternSyntaxException pse) {
      appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.invalid-device-card-no-regex", new String[] {cardRegex, pse.getMessage()}));
      logger.warn("Unable to compile ext device card no regex: {}. {}", cardRegex, pse.getMessage());
      return cardNumber;
    }

    Matcher m = re.matcher(cardNumber);
    // groupCount comes from the pattern alone. A regex without a capturing group is reported on
    // every call, and the number passes through unchanged.
    if (m.groupCount() < 1) { // .group() doesn't count
      appLogWarn(deviceId, Messages.getString(getClass(), "ExtDeviceIntegrationAPI.no-group-in-device-card-no-regex", new String[] {cardRegex}));
      logger.warn("Network ext device card no regex does not contain a group:{}", cardRegex);
    } else {
      // find searches anywhere in the input, so "(\\d+)" on "ID 1234" extracts "1234". A first
      // group that is empty or only whitespace falls back to the full number.
      if (m.find()) {
        String match = StringUtils.trimToNull(m.group(1));
        if (match != null) {
          logger.debug("Regex extracted: {} from card number: {}", match, cardNumber);
          return match;
        }
      }
      logger.debug("Card number regex: {} did not match: {}", cardRegex, cardNumber);
    }
    return cardNumber;
  }

  @Override
  public String formatBalance(final double balance) {
    // This uses the JVM default locale, not one tied to the device or user.
    return formatBalance(balance, Locale.getDefault());
  }

  @Override
  public String formatBalance(final double balance, Locale locale) {
    return creditUtilities.formatBalance(balance, locale);
  }

  @Override
  public String formatCost(final double cost) {
    return creditUtilities.formatCost(cost, Locale.getDefault());
  }

  public String formatCost(final double cost, Locale locale) {
    return creditUtilities.formatCost(cost, locale);
  }

  @Override
  public void appLogError(final long deviceId, String message) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.ERROR, message);
  }

  @Override
  public void appLogInfo(final long deviceId, String message) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.INFORMATION, message);
  }

  @Override
  public void appLogWarn(final long deviceId, String message) {
    appLogInternal(deviceId, ApplicationLogLevelEnum.WARNING, message);
  }

  private void appLogInternal(final long deviceId, ApplicationLogLevelEnum level, String message) {
    // Failures are swallowed so an app-log problem never breaks the calling device operation.
    try {
      String serverName = getServerName(deviceId);
      applicationLogManager.logRaw(serverName, level, message);
    } catch (Exception e) {
      logger.error("failed to perform app log for device id: {} Message: {} Level: {}", deviceId, message, level.getName());
    }
  }

  private String getServerName(final long deviceId) {
    String serverName = "";
    // Only positive ids are looked up, while the card lookups also accept zero. Any failure leaves
    // the server name empty rather than failing the log call.
    if (deviceId > 0) {
      try {
        Printer p = this.extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
        serverName = p.getDisplayName();
      } catch (Exception e) {
        // Just eat it
      }
    }
    return serverName;
  }

  /**
   * Unlike the plain-message overload, failures here are dropped without a local log line.
   */
  private void appLogInternal(final long deviceId, ApplicationLogLevelEnum level, Class<?> clazz, String key, String... args) {
    try {
      String serverName = getServerName(deviceId);
      String msg = Messages.getString(clazz, key, args);
      applicationLogManager.logRaw(serverName, level, msg);
    } catch (Exception e) {
      // just eat the exception thrown by the app log - it's only an app log
    }
  }

  @Override
  public List<HeldPrintJob> getHeldPrintJobs(long deviceId, String userName, int offset, int limit) {
    return extDeviceReleaseAPI.getHeldPrintJobs(deviceId, userName, offset, limit);
  }

  @Override
  public HeldPrintJobsSummary getHeldPrintJobsSummary(long deviceId, String userName) {
    return extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, userName);
  }

  @Override
  @Nullable
  public HeldPrintJob getHeldPrintJob(long deviceId, String userName, String eventId) {
    return extDeviceReleaseAPI.getHeldPrintJob(deviceId, userName, eventId);
  }

  @Override
  @Deprecated
  public boolean isReleaseAllOnLoginEnabled(long deviceId, String userName) {
    return this.extDeviceIntegrationAPIOperations.isReleaseAllOnLoginEnabled(deviceId, userName);
  }

  public boolean isReleaseAllOnLoginEnabled(long deviceId) {
    // A null user name is passed, so the check depends on the device alone.
    return this.extDeviceIntegrationAPIOperations.isReleaseAllOnLoginEnabled(deviceId, null);
  }

  private User getExistingUser(final String username) {
    User user = userManager.getUser(username);
    // A missing user raises IllegalStateException, not ServiceException.
    Preconditions.checkState(user != null, "User does not exist: %s", username);
    return user;
  }

  @Override
  public void cancelHeldPrintEvent(String eventId) {
    extDeviceReleaseAPI.cancelHeldPrintJob(eventId);
  }

  @Override
  public void cancelHeldPrintEvents(List<String> eventIds) {
    extDeviceReleaseAPI.cancelHeldPrintJobs(eventIds);
  }

  @Override
  public JobReleaseResponse releaseHeldPrintEvent(long deviceId, String releasedByUsername, String eventId) {
    return extDeviceReleaseAPI.releaseHeldPrintJob(deviceId, releasedByUsername, eventId);
  }

  @Override
  public JobReleaseResponse releaseHeldPrintEvents(final long deviceId, final String releasedByUsername, final List<String> jobEventIds) {
    return extDeviceReleaseAPI.releaseHeldPrintJobs(deviceId, releasedByUsername, jobEventIds);
  }

  public void updateHeldPrintEvents(final long deviceId,
      final String username,
      final List<String> eventIds,
      @Nullable final Long sharedAccountIdToCharge,
      @Nullable final String comment,
      @Nullable Boolean invoiced) {
    this.extDeviceIntegrationAPIOperations.getPrinterForDeviceId(deviceId);
    PrintSettingUpdates settings = PrintSettingUpdates.builder()
        .chargeAccount(sharedAccountIdToCharge, comment, invoiced)
        .build();

    // All updates share one transaction. Null ids are skipped, and the same settings object is
    // applied to every event.
    transactionHelper.runInTransaction(() ->
        eventIds.stream().filter(Objects::nonNull).forEach(eventId -> printEventUpdater.update(eventId, settings))
    );
  }

  @Override
  public JobReleaseResponse releaseAllHeldPrints(long deviceId, String releasedByUsername) {
    return extDeviceReleaseAPI.releaseAllHeldPrintJobs(deviceId, releasedByUsername);
  }

  @Override
  public boolean releaseHeldPrintEventWithPayment(final long deviceId,
      String userNameIn,
      final String eventId,
      double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      final List<String> requestedTargetQueues,
      String commentIn) {
    // Checks run before any money moves: the normalised user must exist, and the device must have
    // VALUE_LOADER. Each failure is logged in full and thrown as ServiceException. From here on,
    // userName is the normalised form.
    String userName = checkPayReleaseUser(deviceId, userNameIn, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn);
    confirmValueLoaderDevice(deviceId, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, userName);

    StringBuilder sb = new StringBuilder();
    double paymentAmount;
    // A null denomination list means no payment, so the job is charged to existing balances only.
    if (paymentDenominations == null) {
      paymentAmount = 0.0;
    } else {
      // Denominations are normalised before totalling. Later error logs show this normalised list.
      paymentDenominations = normaliseDenominations(paymentDenominations);
      paymentAmount = calculateTotalAmount(paymentDenominations);
      String denomText = getPaymentDenominationLogText(paymentDenominations);
      if (denomText != null) {
        sb.append(denomText);
      }
    }

    // With denomination text "X" and comment " kiosk ", the result is "X. kiosk". Either part
    // alone appears without the separator.
    if (StringUtils.trimToNull(commentIn) != null) {
      if (!sb.isEmpty()) {
        sb.append(". ");
      }
      sb.append(StringUtils.trimToNull(commentIn));
    }
    String paymentComment = sb.toString();

    // A negative total is rejected before the held event is looked up.
    if (creditUtilities.compareBalance(paymentAmount, 0.0) < 0) {
      String errorMessage = "Error releasing job: received a negative payment amount";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    HeldPrintEvent heldPrintEvent = releaseStationManager.getHeldPrintEvent(eventId, false);
    if (heldPrintEvent == null) {
      String errorMessage = "Error releasing job with payment: held print event not found";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    double jobCost;
    // A zero or negative requested cost means the held event's own cost is used. A positive value
    // overrides it.
    if (creditUtilities.compareBalance(jobCostIn, 0.0) <= 0) {
      // jobCost is not specified - get the actual job cost
      jobCost = heldPrintEvent.getCost();
    } else {
      jobCost = jobCostIn;
    }

    // AtomicReference carries the result out of the lambda, which cannot assign a local.
    AtomicReference<Pair<Long, List<Long>>> result = new AtomicReference<>();

    // The user's account lock is held for the whole credit-and-debit step, so other balance
    // changes for this user cannot interleave with it.
    ServiceLocks.runWithModifyAccountLockWithId(userName, null, () ->
        result.set(performPayAndReleaseAdjustmentsInTxn(deviceId, heldPrintEvent, userName, jobCost, paymentAmount, paymentComment))
    );

    // A null result means no adjustment result came back, so nothing is associated or released.
    if (result.get() == null) {
      return false;
    }

    Long paymentTransactionId = result.get().get0();
    List<Long> usageTransactionIds = result.get().get1();

    logger.debug("(pay & release) Associating held event '{}' with payment transaction {} and usage transaction {}", eventId, paymentTransactionId, usageTransactionIds);
    // Transactions are linked to the event before release, so the link exists whatever the release
    // outcome.
    releaseStationManager.associatePayAndReleaseTransactions(eventId, paymentTransactionId, usageTransactionIds);

    ReleaseResponse response = releaseStationManager.releaseHeldPrintEvent(eventId, userName, requestedTargetQueues, false);
    // A release error only returns false. The payment and usage adjustments already made are not
    // reversed here.
    if (response.getErrorType() == null) {
      return true;
    } else {
      logger.error("(pay & release) Error releasing paid job: {}", response.getErrorType());
      return false;
    }
  }

  private String checkPayReleaseUser(final long deviceId,
      final String userNameIn,
      final String eventId,
      final double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      final List<String> requestedTargetQueues,
      final String commentIn) {
    // A name that is blank after normalising is rejected before the existence check.
    String userName = userManager.normaliseNetworkUsername(userNameIn);
    if (StringUtils.isBlank(userName)) {
      String errorMessage = "Blank username";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    if (!userManager.userExists(userName)) {
      String errorMessage = "Error releasing job with payment: user does not exist.";
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    return userName;
  }

  private void confirmValueLoaderDevice(final long deviceId,
      final String eventId,
      final double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      final List<String> requestedTargetQueues,
      final String commentIn,
      final String userName) {
    Printer device = printerManager.getPrinterById(deviceId);
    if (device == null) {
      String errorMessage = "Device not found. Id: " + deviceId;
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }

    if (!device.getExtDeviceFunctions().contains(ExtDeviceFunction.VALUE_LOADER)) {
      String errorMessage = "Device does not support value loading: " + device.getDisplayName();
      logReleaseHeldPrintEventWithPaymentError(deviceId, userName, eventId, jobCostIn, paymentDenominations, requestedTargetQueues, commentIn, errorMessage);
      throw new ServiceException(errorMessage);
    }
  }

  private Pair<Long, List<Long>> performPayAndReleaseAdjustmentsInTxn(final long deviceId,
      final HeldPrintEvent heldPrintEvent,
      final String userName,
      final double jobCost,
      final double paymentAmount,
      final String paymentComment) {
    // run all adjustments in a new transaction

    Pair<Long, List<Long>> result = transactionHelper.runInNewTransaction(() -> {

      // This runs in its own new transaction. The device must exist here too, and it is recorded
      // against the payment.
      Printer device = getPrinterById(deviceId);

      User user = userManager.getUser(userName);
      if (user == null) {
        throw new ServiceException("User not found: " + userName);
      }
      Account paymentAccount = accountManager.getUserAccount(user, accountManager.getUserAccountTypeForOtherPayments());

      Long paymentTransactionId = null;

      // Only a positive payment is credited. The payment account is required only in that case,
      // and paymentTransactionId stays null otherwise.
      if (creditUtilities.compareBalance(paymentAmount, 0.0) > 0) {
        logger.debug("(pay & release) crediting account {} for payment amount: {}", paymentAccount, paymentAmount);
        Preconditions.checkState(paymentAccount != null, "Account to charge not specified for adjustment: deviceId=%s, userName=%s", deviceId, userName);
        paymentTransactionId = creditSourceManager.adjustBalanceForExtDevice(
            paymentAccount, paymentAmount, AccountTransactionType.PAYMENT_FOR_PRINT, paymentComment, device);
      }

      List<Long> usageTransactionIds = Lists.newArrayList();

      List<Account> accts = accountManager.getUserAccounts(user);

      // The cost is passed negated, so adjustments are debits. adjustments.get(i) is taken as the
      // amount for accts.get(i).
      List<Double> adjustments = accountManager.calculateAdjustmentsForAccounts(accts, -jobCost);

      logger.debug("(pay & release) debiting accounts: {} for usage cost: {}. Adjustments: {}", accts, jobCost, adjustments);

      String logComment = Messages.getString(getClass(), "ExtDeviceIntegrationAPI.release-job-with-payment-log-comment", new String[] {heldPrintEvent.getDocumentName()});

      for (int i = 0; i < accts.size(); i++) {
        Account acct = accts.get(i);
        // This only rules out an empty list. A list shorter than accts still fails at get(i).
        Preconditions.checkState(!adjustments.isEmpty(), "No adjustments generated but have accounts to adjust: %s", accts);
        double adj = adjustments.get(i);

        // An adjustment equal to zero under the credit comparison creates no transaction and adds
        // no id.
        if (creditUtilities.compareCredit(0.0, adj) != 0) {
          // adjustment is significant:
          long id = creditSourceManager.adjustBalance(acct, adj, AccountTransactionType.ADJUST, logComment);
          usageTransactionIds.add(id);
        }
      }

      return Pair.from(paymentTransactionId, usageTransactionIds);
    });
    logger.debug("Pay and release adjustment result: {}", result);
    return result;
  }

  private Printer getPrinterById(final long deviceId) {
    Printer device = printerManager.getPrinterById(deviceId);
    if (device == null) {
      throw new ServiceException("Device not found: " + deviceId);
    }
    return device;
  }

  /**
   * This logs locally only. Target queues and comment are added only when present and non-blank.
   */
  private void logReleaseHeldPrintEventWithPaymentError(long deviceId,
      String releasedByUsername,
      String eventId,
      double jobCostIn,
      List<DenominationDetails> paymentDenominations,
      @Nullable List<String> requestedTargetQueues,
      @Nullable String commentIn,
      String errorMessage) {
    StringBuilder sb = new StringBuilder();
    sb.append("Error releasing job with payment: ").append(errorMessage)
        .append(", Device ID: ").append(deviceId)
        .append(", User: ").append(releasedByUsername)
        .append(", Event ID: ").append(eventId)
        .append(", Cost: ").append(jobCostIn)
        .append(", Payments: ").append(paymentDenominations);

    if ((requestedTargetQueues != null) && !requestedTargetQueues.isEmpty()) {
      sb.append(", Requested Target Queues: ").append(requestedTargetQueues);
    }

    if (StringUtils.isNotBlank(commentIn)) {
      sb.append(", Comment: ").append(commentIn);
    }
    logger.error(sb.toString());
  }

}
