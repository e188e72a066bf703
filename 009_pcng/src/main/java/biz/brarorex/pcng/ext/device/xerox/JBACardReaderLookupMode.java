package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Card-reader lookup: on login the user comes from the card last read on this device, and on job
 * release from the last card login recorded for it. The account id field is always treated as a
 * shared account code.
 */
public class JBACardReaderLookupMode extends UserAccountLookup {

  private static final Log logger = LogFactory.getLog(JBACardReaderLookupMode.class);

  private final XeroxManager _xeroxManager;
  private final ConfigManager _configManager;

  public JBACardReaderLookupMode(long deviceId, XeroxManager xeroxManager,
          UserManager userManager, AccountManager accountManager,
          ExtDeviceIntegrationAPI extDevIntAPI, ConfigManager configManager,
          AuthenticationOptions authOptions, boolean enableCache, boolean appLogAuthErrors) {
    super(deviceId, userManager, accountManager, extDevIntAPI, authOptions, enableCache,
            appLogAuthErrors);
    this._xeroxManager = xeroxManager;
    this._configManager = configManager;

    logger.debug("Initialising JBA card reader account lookup");
  }

  @Override
  protected LookupResult doLookupOfUserAndAccount(String userId, String accountId,
          boolean forLogin) {
    // First lets try and determine who the user is
    User user;
    // On login, the userId argument is not used to find the user. Only the card last read on this
    // device is.
    if (forLogin) {
      String cardNumber = _xeroxManager.getLastDeviceCardRead(getDeviceId());
      String cardNumberForLogging = "";

      // Verify that the card number is populated
      if (StringUtils.isBlank(cardNumber)) {
        if (isAppLogAuthErrors()) {
          getExtDevIntAPI().appLogWarn(getDeviceId(),
                  "Cannot login user. Authentication card has not been swiped.");
        }
        return LookupResult.createErrorResult("No card swiped.");
      }

      // Try and get the user using the card number read from the reader
      user = getUserManager().getUserByCardNumber(cardNumber);
      if (user == null) {
        if (isAppLogAuthErrors()) {

          // Build the card number string for logging
          if (!_configManager.getBoolean("user.card-id-is-visible")) {
            // The regex "." turns each character into "*", so "12345" logs as "*****" and only the
            // length shows.
            cardNumberForLogging = cardNumber.replaceAll(".", "*");
          }
          else {
            cardNumberForLogging = cardNumber;
          }

          getExtDevIntAPI().appLogWarn(getDeviceId(),
                  "Cannot login user. No known user with card number: " + cardNumberForLogging);
        }
        return LookupResult.createErrorResult("No user swiped card number");
      }
    }
    else {
      // Else for job release, use the last card login on the device
      String lastCardLogin = _xeroxManager.getLastDeviceCardLogin(getDeviceId());
      // Release depends on an earlier successful login on this device having called
      // registerDeviceCardLogin.
      if (lastCardLogin == null) {
        return LookupResult.createErrorResult(
                "Unable to identify " + userId + "/" + accountId
                        + ".  No known device logins.");
      }
      user = getUserManager().getUser(lastCardLogin);
      if (user == null) {
        return LookupResult.createErrorResult("Unknown user: " + lastCardLogin);
      }
    }

    //There was no Account ID passed through
    if (accountId.equalsIgnoreCase("defaultaccountid")
            || accountId.equalsIgnoreCase("GenericAccountId")) {
      // These placeholder values mean the device sent no account id. They are matched
      // case-insensitively.
      return LookupResult.createErrorResult(
              "Network accounting 'Account ID' not populated. Make sure the JBA 'Account ID' field is enabled.");
    }

    logger.debug("Using JBA accountid field for account code");

    //accountId is the account code
    String accountCode = accountId;

    ExtDeviceIntegrationAPI.AccountSelectionOptions acctSelOpts = getExtDevIntAPI()
            .getUserAccountSelectionOptions(user.getUserName());

    // This stays null when the user may charge neither a shared account nor personal, which ends
    // in the "Invalid account code" error.
    LookupResult result = null;

    // Check the account code against the account system
    if (acctSelOpts.isChargeSharedAccountFromList()
            || acctSelOpts.isChargeSharedAccountWithCode()) {
      // Try to find a matching account for the code entered
      Account account = getAccountManager()
              .getSharedAccountByFullPin(accountCode, forLogin ? user : null);
      // The user is passed to the PIN lookup only on login; on release null is passed.
      if (account != null) {
        result = LookupResult.createSuccessResult(user.getUserName(), account.getId(), false);
      }

      // If 0 was entered, charge to personal
      if (accountCode.equals("0") && 
              getExtDevIntAPI().getUserAccountSelectionOptions(user.getUserName())
              .isChargePersonal()) {
        // This check runs after the shared lookup, so "0" charges personal even if a shared
        // account has the full PIN "0".
        logger.debug("Entered 0, so charge personal");
        result = LookupResult.createSuccessResult(user.getUserName(), null, false);
      }
    }
    else if (acctSelOpts.isChargePersonal()) {
      // Lets ignore what the user entered and just let them charge to personal
      logger.debug("Can only charge personal, so don't validated entered code.");
      // A null shared account id in a success result means charge personal.
      result = LookupResult.createSuccessResult(user.getUserName(), null, false);
    }

    // If we have a successful user/account then return it
    if (result != null && result.success) {
      // Tag the user as logged in, and check if there there are any deferred print jobs to release
      _xeroxManager.registerDeviceCardLogin(getDeviceId(), user.getUserName());
      // The card login is recorded on both login and release. This is what lets later release
      // calls on this device find the user.
      getExtDevIntAPI().userLoginSuccessfulReleaseJobsIfRequired(getDeviceId(), user.getUserName());
      return result;
    }

    // We've hit issues getting a valid user and account, so return the error to display
    return LookupResult.createErrorResult("Invalid account code entered.");
  }
}
