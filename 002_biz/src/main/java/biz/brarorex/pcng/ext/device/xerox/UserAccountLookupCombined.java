/*
 * Combines the two lookup modes inside one cached lookup. Both inner lookups run with caching off
 * and only this object's base class may cache. Mode1 is created on the first fallback from Mode2's
 * device id, managers and options, then reused. The whole lookup is synchronized on this instance.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up usernames and accounts using Mode2, and if that fails or
 * defaults to the personal account, tries Mode1. If Mode1 also fails,
 * the Mode2 result is returned.
 */
public class UserAccountLookupCombined extends UserAccountLookup {
    private static final Logger logger = LoggerFactory.getLogger(UserAccountLookupCombined.class);

    /**
     * Created on first fallback and then reused; creation happens inside the synchronized lookup,
     * so only one instance is built.
     */
    private volatile UserAccountLookupMode1 _mode1;
    private final UserAccountLookupMode2 _mode2;

    public UserAccountLookupCombined(long deviceId, UserManager userManager, ExtDeviceAPI extDeviceAPI, AuthenticationOptions authOptions, boolean enableCache, boolean appLogAuthErrors) {
        super(deviceId, userManager, extDeviceAPI, authOptions, enableCache, appLogAuthErrors);
        logger.debug("Initialising combined user lookup.");
        // Mode2 is built with caching and app logging of auth errors both off; when caching is
        // enabled, this object's lookupUserAndAccount caches the combined result instead.
        _mode2 = new UserAccountLookupMode2(deviceId, userManager, extDeviceAPI, authOptions, false, false);
    }

    @Override
    protected synchronized LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin) {
        LookupResult m2Result = _mode2.lookupUserAndAccount(userId, accountId, forLogin);
        if (m2Result.success && !m2Result.accountLookupFailedDefaultedToPersonal) {
            return m2Result;
        }

        if (_mode1 == null) {
            // Mode1 reuses Mode2's device id, managers and options, but takes this instance's
            // app-logging flag.
            _mode1 = new UserAccountLookupMode1(_mode2.getDeviceId(),
                    _mode2._userManager, _mode2.extDeviceAPI, _mode2.getAuthOptions(), false, isAppLogAuthErrors());
        }

        LookupResult m1Result = _mode1.lookupUserAndAccount(userId, accountId, forLogin);
        if (m1Result.success) {
            return m1Result;
        }

        // Both modes failed, or Mode2 succeeded only by defaulting to personal and Mode1 failed;
        // in the second case that personal-account success is what is returned.
        return m2Result;
    }
}
