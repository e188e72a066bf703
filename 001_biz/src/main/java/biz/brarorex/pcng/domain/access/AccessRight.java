/*
 * Enumerates the access rights a user can hold: a few role-style values followed by per-section
 * administration controls. Static helpers group them: getAllAdminPermissions lists the grantable
 * admin controls, getAllPrintDeployAdminPermissions gives the four PrintDeploy rights, and
 * getAllPrintEnablementPermissions adds the Mobile BYOD and Universal Print section rights to that
 * PrintDeploy set. AccessRightList stores these values in an EnumSet and writes and reads them by
 * constant name, so stored data depends on names, not positions.
 */
package biz.brarorex.pcng.domain.access;

import biz.brarorex.pcng.util.EnumSetUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Enum to define the access rights
 */
public enum AccessRight {

    /**
     * Declaration order is the iteration order of an EnumSet, so reordering constants changes the
     * order of AccessRightList.toSerializedString output. Renaming a constant makes stored strings
     * that use the old name fail valueOf, and AccessRightList.parseAndAdd then logs that name and
     * drops it.
     */
    Administrator,
    /**
     * Right for user access to the Release Station Manager interface
     */
    ReleaseStationManager,
    RegisteredUser,
    
    JobTicketingAdministrator,
    JobTicketingOperator,
    
    ReleaseStationCloseFullScreen,
    
    /* Administration functional access controls */
    CanAccessDashboardSection,
    CanAccessUsersSection,
    CanAdjustUserBalance,
    CanChangeUserPassword,
    CanCreateInternalUsers,
    CanEditUsers,
    CanAccessBulkUserActions,
    CanAccessGroupsSection,
    CanAccessSharedAccountSection,
    CanEditSharedAccounts,
    CanAccessBulkAccountActions,
    CanAccessPrintersSection,
    CanAccessGlobalJobLogs,
    CanEditPrinters,
    CanAccessDevicesSection,
    CanEditDevices,
    CanEditPrintLogs,
    CanAccessArchivedJobs,
    CanRemoveArchivedJobs,
    CanRefundPrintJobs,
    WebCashierManager,
    CanAccessWebCashierDepositSection,
    CanAccessWebCashierPurchaseSection,
    CanAccessInternetSection,
    CanAccessReportsSection,
    CanAccessCentralReports,
    CanAccessCardsSection,
    CanManageCards,
    CanAccessOptionsSection,
    CanAccessAdminRightsSection,
    CanAccessApplicationLogSection,
    CanAccessAuditLogSection,
    CanAccessRemoteSupportSection,
    CanAccessMobileBYODSection,
    CanAccessUniversalPrintSection,
    CanAccessRegistrationPage,
    PrintDeployCanManageQueues,
    PrintDeployCanManageZones,
    PrintDeployCanManageClients,
    PrintDeployCanManageSettings,

    ;

    /**
     * Return list of all administrator permissions
     */
    public static List<AccessRight> getAllAdminPermissions() {
        // Returns a new immutable list on each call. It holds every constant except Administrator,
        // RegisteredUser and ReleaseStationCloseFullScreen, in its own order rather than
        // declaration order. A new constant is not picked up automatically and must be added here
        // if it should count as an admin permission.
        return List.of(
                ReleaseStationManager,
                CanAccessDashboardSection,
                CanAccessUsersSection,
                CanAdjustUserBalance,
                CanChangeUserPassword,
                CanCreateInternalUsers,
                CanEditUsers,
                CanAccessBulkUserActions,
                CanAccessGroupsSection,
                CanAccessSharedAccountSection,
                CanEditSharedAccounts,
                CanAccessBulkAccountActions,
                CanAccessPrintersSection,
                CanAccessGlobalJobLogs,
                CanEditPrinters,
                CanAccessDevicesSection,
                CanEditDevices,
                CanEditPrintLogs,
                CanAccessArchivedJobs,
                CanRemoveArchivedJobs,
                CanRefundPrintJobs,
                WebCashierManager,
                CanAccessWebCashierDepositSection,
                CanAccessWebCashierPurchaseSection,
                CanAccessInternetSection,
                CanAccessReportsSection,
                CanAccessCentralReports,
                CanAccessCardsSection,
                CanManageCards,
                CanAccessOptionsSection,
                CanAccessAdminRightsSection,
                CanAccessApplicationLogSection,
                CanAccessAuditLogSection,
                JobTicketingAdministrator,
                JobTicketingOperator,
                CanAccessRemoteSupportSection,
                CanAccessMobileBYODSection,
                CanAccessUniversalPrintSection,
                CanAccessRegistrationPage,
                PrintDeployCanManageQueues,
                PrintDeployCanManageClients,
                PrintDeployCanManageZones,
                PrintDeployCanManageSettings);
    }


    /**
     * Return set of all Administrator permissions that are relevant to PrintDeploy.
     */
    public static EnumSet<AccessRight> getAllPrintDeployAdminPermissions() {
        // EnumSet.of builds a fresh mutable set on each call, so a caller that changes the result
        // does not affect other callers. AccessRightList.hasPrintDeployAdminRights tests against
        // this set.
        return EnumSet.of(
                PrintDeployCanManageQueues,
                PrintDeployCanManageClients,
                PrintDeployCanManageZones,
                PrintDeployCanManageSettings);
    }


    /**
     * Copies the PrintDeploy set into a modifiable set, adds the Mobile BYOD and Universal Print
     * section rights, then returns an unmodifiable copy that callers cannot change.
     * AccessRightList.hasPrintEnablementRights checks the same rights.
     */
    public static Set<AccessRight> getAllPrintEnablementPermissions() {
        Set<AccessRight> result = EnumSetUtil.copyOf(AccessRight.class, getAllPrintDeployAdminPermissions());
        result.addAll(Set.of(CanAccessMobileBYODSection, CanAccessUniversalPrintSection));
        return Set.copyOf(result);
    }
}
