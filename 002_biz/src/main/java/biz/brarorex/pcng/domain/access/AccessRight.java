package biz.brarorex.pcng.domain.access;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The {@code AccessRight} enum indicates which permissions are available to be
 * assigned to the permission-based access to administrator accounts. This allows
 * administrators to grant permissions for accessing actions or menus within the
 * client applications and not only for granting access to whole applications. For
 * example, allowing user administrators to edit user accounts when they have
 * access to the web interface without having to be provided with full
 * administrator rights.
 *
 */
public enum AccessRight {

    // Client based rights
    Administrator,
    /**
     * Rights are stored and read back by constant name in AccessRightList, so renaming a constant
     * makes previously stored lists drop that right with a logged error. Declaration order also
     * sets the order of the serialized string.
     */
    ReleaseStationManager,
    RegisteredUser,

    // General web access rights
    JobTicketingAdministrator,
    JobTicketingOperator,
    ReleaseStationCloseFullScreen,
    CanAccessDashboardSection,

    // Users page access rights
    CanAccessUsersSection,
    CanAdjustUserBalance,
    CanChangeUserPassword,
    CanCreateInternalUsers,
    CanEditUsers,
    CanAccessBulkUserActions,

    // Groups page access rights
    CanAccessGroupsSection,

    // Shared accounts page access rights
    CanAccessSharedAccountSection,
    CanEditSharedAccounts,
    CanAccessBulkAccountActions,

    // Printers page access rights
    CanAccessPrintersSection,
    CanAccessGlobalJobLogs,
    CanEditPrinters,

    // Devices page access rights
    CanAccessDevicesSection,
    CanEditDevices,

    // Print logs page access rights
    CanEditPrintLogs,
    CanAccessArchivedJobs,
    CanRemoveArchivedJobs,
    CanRefundPrintJobs,

    // Web Cashier top-up rights
    WebCashierManager,
    CanAccessWebCashierDepositSection,
    CanAccessWebCashierPurchaseSection,

    // Internet access rights
    CanAccessInternetSection,

    // Central reports access rights
    CanAccessReportsSection,
    CanAccessCentralReports,

    // Card management rights
    CanAccessCardsSection,
    CanManageCards,

    // Misc options access rights
    CanAccessOptionsSection,
    CanAccessAdminRightsSection,
    CanAccessApplicationLogSection,
    CanAccessAuditLogSection,

    CanAccessRemoteSupportSection,
    /**
     * Together with the PrintDeploy rights below, these two make up
     * getAllPrintEnablementPermissions. They are not part of getAllPrintDeployAdminPermissions.
     */
    CanAccessMobileBYODSection,
    CanAccessUniversalPrintSection,

    // Admin rights for print deploy management
    PrintDeployCanManageQueues,
    PrintDeployCanManageZones,
    PrintDeployCanManageClients,
    PrintDeployCanManageSettings
    ;

    /**
     * Returns an immutable list, so callers cannot add to it. Administrator, RegisteredUser,
     * ReleaseStationCloseFullScreen and CanAccessInternetSection are not included. A new constant
     * is not picked up here automatically; it must be added by hand.
     */
    public static java.util.List<AccessRight> getAllAdminPermissions() {
        return java.util.List.of(
            ReleaseStationManager,

            // Dashboard
            CanAccessDashboardSection,

            // Users page access rights
            CanAccessUsersSection,
            CanAdjustUserBalance,
            CanChangeUserPassword,
            CanCreateInternalUsers,
            CanEditUsers,
            CanAccessBulkUserActions,

            // Groups page access rights
            CanAccessGroupsSection,

            // Shared accounts page access rights
            CanAccessSharedAccountSection,
            CanEditSharedAccounts,
            CanAccessBulkAccountActions,

            // Printers page access rights
            CanAccessPrintersSection,
            CanAccessGlobalJobLogs,
            CanEditPrinters,

            // Devices page access rights
            CanAccessDevicesSection,
            CanEditDevices,

            // Print logs page access rights
            CanEditPrintLogs,
            CanAccessArchivedJobs,
            CanRemoveArchivedJobs,
            CanRefundPrintJobs,

            // Web Cashier top-up rights
            WebCashierManager,
            CanAccessWebCashierDepositSection,
            CanAccessWebCashierPurchaseSection,

            // Central reports access rights
            CanAccessReportsSection,
            CanAccessCentralReports,

            // Card management rights
            CanAccessCardsSection,
            CanManageCards,

            // Misc options access rights
            CanAccessOptionsSection,
            CanAccessAdminRightsSection,
            CanAccessApplicationLogSection,
            CanAccessAuditLogSection,

            JobTicketingAdministrator,
            JobTicketingOperator,

            // Remote support access rights
            CanAccessRemoteSupportSection,

            // --
            // BEGIN print deploy
            CanAccessMobileBYODSection,
            CanAccessUniversalPrintSection,
            PrintDeployCanManageQueues,
            PrintDeployCanManageClients,
            PrintDeployCanManageZones,
            PrintDeployCanManageSettings
            // END print deploy
            // --
        );
    }

    /**
     * Gets all admin permission required to use all functionalities of PrintDeploy administration
     * panel.
     *
     * @return set containing access rights for print deploy. Set is never <code>null</code>.
     */
    public static Set<AccessRight> getAllPrintDeployAdminPermissions() {
        // Set.of gives an immutable set with no defined iteration order, and it throws if an
        // element is listed twice.
        return Set.of(
            PrintDeployCanManageQueues,
            PrintDeployCanManageClients,
            PrintDeployCanManageZones,
            PrintDeployCanManageSettings
        );
    }

    /**
     * Gets all admin permissions required to use all functionalities of print enablement
     * administration panel.
     *
     * @return set containing access rights for print deploy and any other
     *     print enablement features. Set is never <code>null</code>.
     */
    public static Set<AccessRight> getAllPrintEnablementPermissions() {
        // The result of getAllPrintDeployAdminPermissions is immutable, so it is copied into a
        // HashSet before adding.
        Set<AccessRight> allPrintDeployAdminPermissions = new HashSet<>(AccessRight.getAllPrintDeployAdminPermissions());

        allPrintDeployAdminPermissions.addAll(Set.of(
            CanAccessMobileBYODSection,
            CanAccessUniversalPrintSection
        ));

        // Returns an unmodifiable snapshot with six rights: the four PrintDeploy rights plus the
        // two section rights.
        return Set.copyOf(allPrintDeployAdminPermissions);
    }

}
