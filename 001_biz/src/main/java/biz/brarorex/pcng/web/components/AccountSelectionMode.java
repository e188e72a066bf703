/*
 * Component plus static helpers for choosing the account used when printing. It supplies a
 * localized selection model built from PrintAccountSelectionModeEnum and a check for the
 * ChargeBack edition or the Professional organization type. Its static methods resolve a shared
 * account by ID or by display name. Name lookups return a SharedAccountLookupResponse holding
 * either the account's ID and name, or a localized error message with ID -1.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class AccountSelectionMode extends BaseComponent {

    public IPropertySelectionModel getPrintAccountSelectionModel() {
        return new LocalizedEnumPropertySelectionModel(
                PrintAccountSelectionModeEnum.getEnumList(), getLocale());
    }

    /**
     * True when the running edition is ChargeBack or when the configured organization type is
     * Professional; either one is enough.
     */
    public boolean isChargeBack() {
        return ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.ChargeBack
                || getConfigManager().getOrgType() == LicenseManager.License.OrganizationType.Professional;
    }

    /**
     * Returns an empty string, never null, for a non-positive ID or an account that is missing,
     * deleted or not shared; e.g. an ID of 0 returns "" without a lookup.
     */
    public static String loadSharedAccountName(AccountManager accountManager, long accountId) {
        if (accountId <= 0) {
            return "";
        }
        Account acc = accountManager.getAccountById(accountId);
        if (acc != null && !acc.isDeleted() && acc.isSharedAccount()) {
            return acc.getDisplayName();
        }
        return "";
    }

    /**
     * A success response has a positive ID, a name and a null error; errorResponse gives ID -1, a
     * null name and the message.
     */
    public static class SharedAccountLookupResponse {
        public final long sharedAccountId;

        public final String sharedAccountName;

        public final String errorMessage;

        public SharedAccountLookupResponse(long sharedAccountId, String sharedAccountName, String errorMessage) {
            this.sharedAccountId = sharedAccountId;
            this.sharedAccountName = sharedAccountName;
            this.errorMessage = errorMessage;
        }

        public static SharedAccountLookupResponse errorResponse(String errorMessage) {
            return new SharedAccountLookupResponse(-1L, null, errorMessage);
        }
    }

    /**
     * A blank name (null, empty or whitespace) fails with the account-not-entered message before
     * any lookup.
     */
    public static SharedAccountLookupResponse getAutoSharedAccount(AccountManager accountManager, String autoSharedAccountName) {
        if (StringUtils.isBlank(autoSharedAccountName)) {
            return SharedAccountLookupResponse.errorResponse(Messages.getString(
                    AccountSelectionMode.class, "AccountSelectionMode.account-not-entered"));
        }

        return lookupSharedAccount(accountManager, autoSharedAccountName);
    }

    public static SharedAccountLookupResponse lookupSharedAccount(AccountManager accountManager, String sharedAccountName) {
        // The display name is split into the two parts that getSharedAccountByName takes as
        // separate arguments.
        String[] splitName = Account.splitSharedAccountDisplayName(sharedAccountName);
        Account acc = accountManager.getSharedAccountByName(splitName[0], splitName[1]);
        // Personal and template accounts are reported as not found, the same as a missing account;
        // the disabled check applies only to an account that passed this test.
        if (acc == null || acc.isAnyUserPersonalAccount() || acc.isTemplateAccount()) {
            return SharedAccountLookupResponse.errorResponse(Messages.getString(
                    AccountSelectionMode.class, "AccountSelectionMode.account-not-found",
                    sharedAccountName));
        } else if (acc.isCurrentlyDisabled()) {
            return SharedAccountLookupResponse.errorResponse(Messages.getString(
                    AccountSelectionMode.class, "AccountSelectionMode.account-disabled",
                    sharedAccountName));
        } else {
            return new SharedAccountLookupResponse(acc.getId(), acc.getDisplayName(), null);
        }
    }
}
