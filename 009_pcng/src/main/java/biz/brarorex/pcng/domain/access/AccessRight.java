/*
 * Defines the fixed set of access rights, plus a helper that builds a fixed subset of them.
 */
package biz.brarorex.pcng.domain.access;

import java.util.ArrayList;
import java.util.List;

/**
 * AccessRightList prints constants with name() and parses them with valueOf, so renaming a
 * constant changes that text and makes the old name fail to parse.
 */
public enum AccessRight
{
    Administrator,
    ReleaseStationManager,
    ReleaseStationCloseFullScreen,
    RegisteredUser,
    CanAccessUsersSection,
    CanAdjustUserBalance,
    CanChangeUserPassword,
    CanEditUsers,
    CanCreateInternalUsers,
    CanAccessGroupsSection,
    CanAccessSharedAccountSection,
    CanEditSharedAccounts,
    CanAccessPrintersSection,
    CanAccessDevicesSection,
    CanEditDevices,
    CanEditPrinters,
    CanRefundPrintJobs,
    CanEditPrintLogs,
    CanAccessGlobalJobLogs,
    CanAccessInternetSection,
    CanAccessReportsSection,
    CanAccessCardsSection,
    CanManageCards,
    CanAccessOptionsSection,
    CanAccessAdminRightsSection,
    CanAccessApplicationLogSection,
    CanAccessBulkAccountActions,
    CanAccessBulkUserActions
    ;
    
    /**
     * Builds a new mutable list on each call, so a caller may change it without affecting others.
     * It holds 25 of the 28 constants, leaving out Administrator, ReleaseStationCloseFullScreen
     * and RegisteredUser, in an order that differs from declaration order.
     */
    public static List<AccessRight> getAllAdminPermissions()
    {
        List<AccessRight> l = new ArrayList<AccessRight>();
        l.add(ReleaseStationManager);
        l.add(CanAccessUsersSection);
        l.add(CanAdjustUserBalance);
        l.add(CanChangeUserPassword);
        l.add(CanEditUsers);
        l.add(CanCreateInternalUsers);
        l.add(CanAccessGroupsSection);
        l.add(CanAccessSharedAccountSection);
        l.add(CanEditSharedAccounts);
        l.add(CanAccessPrintersSection);
        l.add(CanAccessDevicesSection);
        l.add(CanEditDevices);
        l.add(CanEditPrinters);
        l.add(CanAccessGlobalJobLogs);
        l.add(CanRefundPrintJobs);
        l.add(CanEditPrintLogs);
        l.add(CanAccessInternetSection);
        l.add(CanAccessReportsSection);
        l.add(CanAccessCardsSection);
        l.add(CanManageCards);
        l.add(CanAccessOptionsSection);
        l.add(CanAccessApplicationLogSection);
        l.add(CanAccessBulkAccountActions);
        l.add(CanAccessBulkUserActions);
        l.add(CanAccessAdminRightsSection);
        return l;
    }
}
