/*
 * Resolves the user name and charge account for a job from the user id and account id the device
 * reports, as the lookup step of UserAccountLookup. The user is the configured auto-login name
 * when one is set, otherwise the given id. Blank and generic placeholder ids are errors. The
 * account becomes personal (a null id) for blank, generic, non-numeric, unknown, non-shared or
 * deleted ids. The literal PERSONAL and a valid shared id are returned without the fallback flag.
 * forLogin is not consulted here.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.xerox.UserAccountLookup;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConvAuthUserAccountLookup extends UserAccountLookup {
  private static final Log logger = LogFactory.getLog(ConvAuthUserAccountLookup.class);

  public ConvAuthUserAccountLookup(long deviceId,
      UserManager userManager,
      AccountManager accountManager,
      ExtDeviceIntegrationAPI extDevIntAPI,
      AuthenticationOptions authOptions,
      boolean enableCache,
      boolean appLogAuthErrors) {
    // All arguments go to the superclass unchanged; getAuthOptions, getAccountManager and
    // getExtDevIntAPI below read them back from there.
    super(deviceId, userManager, accountManager, extDevIntAPI, authOptions, enableCache, appLogAuthErrors);
    logger.debug("Initialising conv auth user account lookup");
  }

  @Override
  protected LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin) {
    AuthenticationOptions authOptions = getAuthOptions();

    String userName;
    if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName())) {
      // a configured auto login user name overrides the user id from the device
      if (logger.isDebugEnabled()) {
        logger.debug("Using auto login as user: " + authOptions.getAutoLoginUserName());
      }
      userName = authOptions.getAutoLoginUserName();
    } else {
      // Reached only without an auto-login name, so with auto login a blank user id still
      // succeeds.
      if (StringUtils.isBlank(userId)) {
        logger.debug("Blank username");
        return LookupResult.createErrorResult("Blank username.");
      }

      // The match ignores case, so "GenericUserId" is rejected too; a warning goes to the
      // application log for this device before the error result.
      if ("defaultuserid".equalsIgnoreCase(userId) || 
          "genericuserid".equalsIgnoreCase(userId) ||
          "__genericuserid__".equalsIgnoreCase(userId)) {
        // generic user ids mean the device isn't applying the accounting
        // codes provided by the server
        getExtDevIntAPI().appLogWarn(getDeviceId(), "Invalid job details from Xerox device for user '" + userId + "'. "
            + "The '" + userId + "' is used when the device is not configured to use the accounting "
            + "codes provided by the server or if the display prompts are not enabled. "
            + "Verify that the 'Automatically apply accounting codes "
            + "from the server' option is enabled and that the User Accounting Display Prompts "
            + "are enabled in the device web admin (as documented in the Xerox setup manual).");
          return LookupResult.createErrorResult("Job has generic userid: " + userId);
      }

      userName = userId;
    }

    // a null account id means the user's personal account
    Long PERSONAL_ACCOUNT = null;
    // blank or generic account ids fall back to the personal account
    if (StringUtils.isBlank(accountId)
        || accountId.equalsIgnoreCase("defaultaccountid") 
        || accountId.equalsIgnoreCase("GenericAccountId")
        || accountId.equalsIgnoreCase("__GenericAccountid__")
        ) {
      // Blank or placeholder account ids, matched ignoring case, give the personal account with
      // the third result argument true, as on every fallback path below.
      logger.debug("Found generic account id, just use personal account. "
          + "Verify that the 'Automatically apply accounting codes from the server' "
          + "is enabled in the device web admin.");
      return LookupResult.createSuccessResult(userName, PERSONAL_ACCOUNT, true);
    } else if ("PERSONAL".equals(accountId)) {
      // Exact, case-sensitive match: "personal" falls through to parseLong, fails, and lands in
      // the catch with the flag true.
      return LookupResult.createSuccessResult(userName, PERSONAL_ACCOUNT, false);
    } else {
      try {
        // "42" gives 42; text such as "12a" or a number outside the long range throws
        // NumberFormatException.
        long sharedAccountId = Long.parseLong(accountId);
        Account acct = getAccountManager().getAccountById(sharedAccountId);
        // The account must exist, be shared and not be deleted; otherwise the job falls back to
        // the personal account rather than failing.
        if (acct == null
            || !acct.isSharedAccount()
            || acct.isDeleted()) {
          logger.error("Cannot log xerox job to account id: " + sharedAccountId
              + " Log to personal account for user: " + userName + ". Account: " + acct);
          return LookupResult.createSuccessResult(userName, PERSONAL_ACCOUNT, true);
        }
        
        // Returns the parsed id from the device, which is the same id just checked against the
        // account manager.
        return LookupResult.createSuccessResult(userName, sharedAccountId, false);
      } catch (NumberFormatException nfe) {
        logger.error(
            "Unexpected account id in Xerox logs. Expected a numeric account id.  Value: " + accountId);
        // Non-numeric ids are logged as errors but still succeed with the personal account.
        return LookupResult.createSuccessResult(userName, PERSONAL_ACCOUNT, true);
      }
    }
  }
}
