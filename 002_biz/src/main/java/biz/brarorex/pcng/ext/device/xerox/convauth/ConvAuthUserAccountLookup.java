/*
 * Turns the user and account IDs in Xerox job details into a lookup result for the shared
 * UserAccountLookup base. A non-blank auto-login user name from the authentication options
 * replaces the supplied user ID outright. Otherwise blank or generic user IDs are rejected with an
 * error result. The account ID then picks the account: blank, generic, unknown, disabled or
 * non-numeric values fall back to the personal account, and a numeric ID of an enabled shared
 * account is used directly.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.ext.device.xerox.UserAccountLookup;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.service.UserManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvAuthUserAccountLookup
    extends
    UserAccountLookup
{
    private static final Logger logger = LoggerFactory
        .getLogger(ConvAuthUserAccountLookup.class);

    /**
     * All arguments go to the base class unchanged; this class adds only the lookup rule.
     */
    public ConvAuthUserAccountLookup(long deviceId, UserManager userManager,
        ExtDeviceAPI extDeviceAPI, AuthenticationOptions authOptions,
        boolean enableCache, boolean appLogAuthErrors)
    {
        super(deviceId, userManager, extDeviceAPI, authOptions, enableCache,
            appLogAuthErrors);

        logger.debug("Initialising conv auth user account lookup");
    }

    @Override
    protected LookupResult doLookupOfUserAndAccount(String userId,
        String accountId, boolean forLogin)
    {
        AuthenticationOptions authOptions = getAuthOptions();
        String userName;
        // isNotBlank means a whitespace-only auto-login name is ignored and the supplied user ID
        // is checked instead.
        if (StringUtils.isNotBlank(authOptions.getAutoLoginUserName()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Using auto login as user: {}",
                    authOptions.getAutoLoginUserName());
            }
            userName = authOptions.getAutoLoginUserName();
        }
        else
        {
            // Reject blank user ids and the generic/default user ids the
            // device sends when it is not using the server's accounting codes.
            if (StringUtils.isBlank(userId))
            {
                logger.debug("Blank username");
                return LookupResult.createErrorResult("Blank username.");
            }
            else if ("defaultuserid".equalsIgnoreCase(userId)
                || "genericuserid".equalsIgnoreCase(userId)
                || "__genericuserid__".equalsIgnoreCase(userId))
            {
                extDeviceAPI
                    .appLogWarn(
                        getDeviceId(),
                        "Invalid job details from Xerox device for user '"
                            + userId
                            + "'. The '"
                            + userId
                            + "' is used when the device is not configured to use the accounting codes provided by the server or if the display prompts are not enabled. Verify that the 'Automatically apply accounting codes from the server' option is enabled and that the User Accounting Display Prompts are enabled in the device web admin (as documented in the Xerox setup manual).");
                return LookupResult
                    .createErrorResult("Job has generic userid: " + userId);
            }
            userName = userId;
        }

        // Blank or generic / default account id: use the personal account.
        Long PERSONAL_ACCOUNT = null;
        // The generic account IDs are compared ignoring case, and blank includes whitespace-only
        // values.
        if (StringUtils.isBlank(accountId)
            || "defaultaccountid".equalsIgnoreCase(accountId)
            || "GenericAccountId".equalsIgnoreCase(accountId)
            || "__GenericAccountid__".equalsIgnoreCase(accountId))
        {
            logger.debug("Found generic account id, just use personal account. Verify that the "
                    + "'Automatically apply accounting codes from the server' is enabled in the device web admin.");
            return LookupResult.createSuccessResult(userName,
                PERSONAL_ACCOUNT, /* personal */true);
        }
        else if ("PERSONAL".equals(accountId))
        {
            return LookupResult.createSuccessResult(userName,
                PERSONAL_ACCOUNT, /* personal */false);
        }

        try
        {
            // For example "42" is parsed to 42 and looked up as a shared account.
            long sharedAccountId = Long.parseLong(accountId);
            SharedAccount acct = extDeviceAPI
                .getSharedAccountById(sharedAccountId);
            // A missing or disabled shared account is logged and charged to the user's personal
            // account instead of failing the lookup.
            if (acct == null || !acct.isEnabled())
            {
                logger.error("Cannot log xerox job to account id: {} Log to personal account for user: {}. Account: {}",
                    sharedAccountId, userName, acct);
                return LookupResult.createSuccessResult(userName,
                    PERSONAL_ACCOUNT, /* personal */true);
            }
            else
            {
                return LookupResult.createSuccessResult(userName,
                    sharedAccountId, /* personal */false);
            }
        }
        catch (NumberFormatException nfe)
        {
            logger.error(
                "Unexpected account id in Xerox logs. "
                    + "Expected a numeric account id.  Value: {}",
                accountId);
            // Cannot map to an account just fall to personal.
            return LookupResult.createSuccessResult(userName,
                PERSONAL_ACCOUNT, /* personal */true);
        }
       
    }

}
