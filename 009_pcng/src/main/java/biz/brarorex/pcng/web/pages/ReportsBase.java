/*
 * Shared base for the report section pages. It picks the access right the page requires and builds
 * the list of report tabs from the licensed modules and configuration. Both depend on the visit's
 * login type through isCentralReportsMode, so central reports logins need a different right and
 * see fewer tabs.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class ReportsBase extends BasePaperCutPage {
    /**
     * Central reports logins need CanAccessCentralReports; every other login needs
     * CanAccessReportsSection.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        if (isCentralReportsMode()) {
            return new AccessRightList(AccessRight.CanAccessCentralReports);
        } else {
            return new AccessRightList(AccessRight.CanAccessReportsSection);
        }
    }

    public boolean isCentralReportsMode() {
        boolean centralReportsMode = getPaperCutVisit().getLoginType() == LoginType.CentralReports;
        return centralReportsMode;
    }

    /**
     * Tab order is fixed. Printer, account and environmental tabs need the print module. Internet
     * needs the net module and a login that is not central reports. Transaction needs a login that
     * is not central reports. User, group and schedule tabs are always present.
     */
    public List<String> getTabsForReports() {
        List<String> l = new ArrayList<String>();
        l.add("!ReportsUser");

        if (getPaperCutGlobal().hasPrintModule()) {
            l.add("!ReportsPrinter");
        }

        if (getPaperCutGlobal().hasNetModule() && !isCentralReportsMode()) {
            l.add("!ReportsInternet");
        }

        l.add("!ReportsGroup");

        if (getPaperCutGlobal().hasPrintModule()) {
            l.add("!ReportsAccount");
            l.add("!ReportsEnvironmental");
        }

        if (!isCentralReportsMode()) {
            l.add("!ReportsTransaction");
        }

        if (isCustomReportsTabVisible()) {
            l.add("!ReportsCustom");
        }

        l.add("ReportSchedule");
        return l;
    }

    /**
     * Returns true if integration with external device is enabled, false
     * otherwise.
     * 
     * @return true if integration with external device is enabled, false
     *         otherwise.
     */
    public boolean isEnableExternalDeviceIntegration() {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }
    
    public boolean isWebCashierEnabled() {
        return getConfigManager().getBoolean("web-cashier.enable");
    }

    /**
     * The custom tab appears as soon as any comma-separated entry in reports.custom-ids is a known
     * ReportID. For example, "x,y" shows it if either x or y matches.
     */
    public boolean isCustomReportsTabVisible() {
        String customReportIds = getConfigManager().getString("reports.custom-ids");
        if (StringUtils.isNotBlank(customReportIds)) {
            String[] reportIDs = customReportIds.split(",");
            for (String reportID : reportIDs) {
                if (ReportID.getEnum(reportID) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getNotAllReportsWarningTitle() {
        return Messages.getString(ReportsBase.class, getLocale(), "ReportsBase.not-all-reports-warning.title");
    }

    public String getNotAllReportsWarningMsg() {
        return Messages.getString(ReportsBase.class, getLocale(), "ReportsBase.not-all-reports-warning.msg");
    }

}
