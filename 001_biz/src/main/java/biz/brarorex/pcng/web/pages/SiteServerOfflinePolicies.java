/*
 * Backs the form that sets how site servers behave while offline: unauthenticated users, account
 * selection, credit and the user directory. Before a normal render it copies the stored
 * configuration into the page properties, normalizing each policy string through its enum's
 * fromString and toString. On submit it writes the form values back to configuration, storing a
 * dependent detail value only when its policy uses it. It then asks the server manager to prepare
 * for offline operation and reports success.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.OfflineAccountSelectionPolicy;
import biz.brarorex.pcng.domain.OfflineCreditPolicy;
import biz.brarorex.pcng.domain.OfflineUnauthenticatedUserPolicy;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.ServerManager;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * Implements the configuration of offline policies.
 */
public abstract class SiteServerOfflinePolicies extends BasePaperCutPage implements PageRenderListener {

    public abstract ServerManager getServerManager();

    public static final String PAGE_NAME = "SiteServerOfflinePolicies";
    /**
     * The two values used by the user directory field; they map to the boolean stored in
     * configuration.
     */
    public static final String USER_DIRECTORY_POLICY_OFF = "OFF";
    public static final String USER_DIRECTORY_POLICY_ON = "ON";

    public abstract void setUnauthenticatedUserPolicy(String policy);
    public abstract String getUnauthenticatedUserPolicy();
    public abstract void setUnauthenticatedUserName(String username);
    public abstract String getUnauthenticatedUserName();

    public abstract void setAccountSelectionPolicy(String policy);
    public abstract String getAccountSelectionPolicy();
    public abstract void setSelectedAccount(String account);
    public abstract String getSelectedAccount();

    public abstract void setCreditPolicy(String policy);
    public abstract String getCreditPolicy();
    public abstract double getCreditPolicyOverdraft();
    public abstract void setCreditPolicyOverdraft(double overdraftLimit);

    public abstract void setUserDirectoryPolicy(String policy);
    public abstract String getUserDirectoryPolicy();

    public void activate(IRequestCycle cycle) {
        cycle.activate(this);
    }

    @Override
    public void pageBeginRender( PageEvent event ) {
        // Skipped while rewinding, so the values posted by the form are not overwritten by stored
        // configuration before formSubmit reads them.
        if (!event.getRequestCycle().isRewinding()) {
            setUnauthenticatedUserPolicy(OfflineUnauthenticatedUserPolicy.fromString(
                    getConfigManager().getString("system.site.offline-unauthenticated-user-policy")).toString());

            setUnauthenticatedUserName(getConfigManager().getString("system.site.unknown-offline-username"));

            setAccountSelectionPolicy(OfflineAccountSelectionPolicy.fromString(
                    getConfigManager().getString("system.site.offline-account-policy")).toString());

            setSelectedAccount(getConfigManager().getString("system.site.unknown-offline-shared-account"));

            setCreditPolicy(OfflineCreditPolicy.fromString(
                    getConfigManager().getString("system.site.offline-credit-policy")).toString());

            // Falls back to 0 when no overdraft limit is configured.
            setCreditPolicyOverdraft(getConfigManager().getDouble("system.site.offline-overdraft-limit", 0d));

            if (getConfigManager().getBoolean("system.site.enable-user-directory")) {
                setUserDirectoryPolicy(USER_DIRECTORY_POLICY_ON);
            } else {
                setUserDirectoryPolicy(USER_DIRECTORY_POLICY_OFF);
            }
        }
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessDevicesSection);
    }

    public void formSubmit(IRequestCycle cycle) {
        ValidationDelegate objDelegate = (ValidationDelegate) getBeans().getBean("delegate");
        // Any validation error stops the save before any setting is written, and only the first
        // error is shown.
        if (objDelegate.getHasErrors()) {
            addErrorMessage(objDelegate.getFirstError().toString());
            return;
        }

        OfflineUnauthenticatedUserPolicy policy;
        OfflineAccountSelectionPolicy accountSelectionPolicy;
        OfflineCreditPolicy creditPolicy;
        boolean userDirectoryOn;

        // Unauthenticated User Policy
        getConfigManager().setString("system.site.offline-unauthenticated-user-policy", getUnauthenticatedUserPolicy());
        policy = OfflineUnauthenticatedUserPolicy.fromString(getUnauthenticatedUserPolicy());
        // The offline user name is saved only for this policy; under any other policy the
        // previously stored name stays as it was.
        if (policy == OfflineUnauthenticatedUserPolicy.USE_OFFLINE_USER) {
            getConfigManager().setString("system.site.unknown-offline-username",
                    getUnauthenticatedUserName());
        }

        // Account Selection Policy
        accountSelectionPolicy = OfflineAccountSelectionPolicy.fromString(getAccountSelectionPolicy());
        getConfigManager().setString("system.site.offline-account-policy", accountSelectionPolicy.toString());
        // Likewise, the shared account is written only when this policy is chosen.
        if (accountSelectionPolicy == OfflineAccountSelectionPolicy.USE_OFFLINE_ACCOUNT_IF_SELECTION_REQUIRED) {
            getConfigManager().setString("system.site.unknown-offline-shared-account", getSelectedAccount());
        }

        // Credit Selection Policy
        creditPolicy = OfflineCreditPolicy.fromString(getCreditPolicy());
        getConfigManager().setString("system.site.offline-credit-policy", creditPolicy.toString());
        // The overdraft limit is written only for the overdraft credit policy; other policies
        // leave the stored limit untouched.
        if (creditPolicy == OfflineCreditPolicy.USE_LOCAL_BALANCE_WITH_OVERDRAFT) {
            getConfigManager().setDouble("system.site.offline-overdraft-limit", getCreditPolicyOverdraft());
        }

        // User Directory Policy
        userDirectoryOn = USER_DIRECTORY_POLICY_ON.equals(getUserDirectoryPolicy());
        // Any value other than exactly ON, including null, turns the directory off.
        getConfigManager().setBoolean("system.site.enable-user-directory", userDirectoryOn);

        // Apply the new settings for offline operation
        getServerManager().prepareForOfflineOperation();

        addStatusMessage(getMessages().getMessage("save-success"));
    }

}
