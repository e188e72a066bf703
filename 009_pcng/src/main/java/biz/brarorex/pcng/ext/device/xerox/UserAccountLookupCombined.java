package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tries mode 2 first. It falls back to mode 1 when mode 2 fails or only defaulted to personal.
 */
public class UserAccountLookupCombined extends UserAccountLookup {

  private static final Log logger = LogFactory.getLog(UserAccountLookupCombined.class);

  private volatile UserAccountLookupMode1 _mode1;
  private final UserAccountLookupMode2 _mode2;

  public UserAccountLookupCombined(long deviceId, UserManager userManager,
          AccountManager accountManager, ExtDeviceIntegrationAPI extDevIntAPI,
          AuthenticationOptions authOptions, boolean enableCache, boolean appLogAuthErrors) {
    super(deviceId, userManager, accountManager, extDevIntAPI, authOptions, enableCache,
            appLogAuthErrors);

    logger.debug("Initialising combined user lookup.");
    // Mode 2 has no cache and no app logging, because caching is done by this outer lookup.
    _mode2 = new UserAccountLookupMode2(deviceId, userManager, accountManager, extDevIntAPI,
            authOptions, false, false);
    // _mode1 will be lazy init ONLY when needed
  }

  /**
   * This is synchronized so lookups run one at a time and _mode1 is created only once.
   */
  @Override
  protected synchronized LookupResult doLookupOfUserAndAccount(String userId, String accountId,
          boolean forLogin) {

    LookupResult m2Result = _mode2.lookupUserAndAccount(userId, accountId, forLogin);

    if (m2Result.success && !m2Result.accountLookupFailedDefaultedToPersonal) {
      return m2Result; // This is valid user, valid account. Fully successful, so return it.
    }

    /**
     * The user is valid, but the project/cost code doesn't lookup okay?
     * 
     * If configured: We may want to default to charging personal, we will still need to check mode1's
     * userAccount result as it may be a valid user:shared combo
     */
    if (_mode1 == null) {
      // Mode 1 reuses mode 2's dependencies but follows this object's app logging setting.
      _mode1 = new UserAccountLookupMode1(_mode2.getDeviceId(), _mode2.getUserManager(),
              _mode2.getAccountManager(), _mode2.getExtDevIntAPI(), _mode2.getAuthOptions(),
              false, isAppLogAuthErrors());
    }

    LookupResult m1Result = _mode1.lookupUserAndAccount(userId, accountId, forLogin);
    if (m1Result.success) {
      return m1Result; // The mode1 result gave us a successful result, so roll with that
    }

    // Neither mode gave us a successful lookup, so return the mode 2 failure since it's most
    // likely the one the user intended.
    return m2Result;
  }
}
