/*
 * Supplies the shared logic behind the report pages: which access right a page needs, which tabs
 * to show, the choice lists for report parameters, and a set of predicates that tell report
 * parameters apart by name. Much of it depends on whether the visit logged in through the central
 * reports login type, since that mode changes the required access right, the central reports URL
 * context and the tab list. Other parts depend on whether the print module is present, on
 * configuration flags and on feature and edition checks. The parameter predicates all read
 * `userParam.getParam().getName()` and compare it to a fixed string, so any of them may be called
 * in any order on the same parameter.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.PaperSizeModel;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.reports.ReportUserParam;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.feature.PaperCutFeatures;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;
import org.springframework.beans.factory.annotation.Autowired;

abstract public class ReportsBase extends BasePaperCutPage
{
    @Autowired
    private DataExportEventHandler dataExportEventHandler;

    @Autowired
    private ExtDeviceManager extDeviceManager;

    // ---------------------------------------------------------------------------------------------------------
    // pagePrivilegeAssertion / getPageAccessRights()

    @Override
    public AccessRightList getPageAccessRights()
    {
        // Central reports logins are checked against a separate access right from the normal
        // reports section, so the same page class serves both entry points with different
        // permissions.
        if (isCentralReportsMode())
        {
            return new AccessRightList(AccessRight.CanAccessCentralReports);
        }
        else
        {
            return new AccessRightList(AccessRight.CanAccessReportsSection);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Central Reports

    public boolean isCentralReportsMode()
    {
        return getPaperCutVisit().getLoginType() == LoginType.CentralReports;
    }

    public String getCentralReportsURL()
    {
        HttpServletRequest r = getRequestCycle().getRequestContext().getRequest();
        return r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort() + "/" + LoginType.CentralReports.getLoginURLSuffix();
    }

    public boolean isCentralReportsEnabled()
    {
        return ServerConfig.getInstance().isCentralReportsEnabled();

    }

    // ---------------------------------------------------------------------------------------------------------
    // get list of tabs used on the reports pages

    public List<String> getTabsForReports()
    {
        // Tab order follows insertion order, and the "!" prefix on some entries is kept exactly as
        // written. For example, with no print module, no scan reports and a normal login the list
        // is ReportsUser, ReportsGroup, ReportsTransaction, ReportsCustom, ReportSchedule,
        // ReportsDataIntegrations.
        List<String> l = new ArrayList<>();
        l.add("!ReportsUser");

        if (getPaperCutGlobal().hasPrintModule())
        {
            l.add("!ReportsPrinter");
        }

        l.add("!ReportsGroup");

        if (getPaperCutGlobal().hasPrintModule())
        {
            l.add("!ReportsAccount");
            l.add("!ReportsEnvironmental");
        }

        if (isShowingScanReports())
        {
            l.add("!ReportsScanning");
        }

        // Transaction and custom report tabs are left out in central reports mode; schedule and
        // data integration tabs are added in every mode.
        if (!isCentralReportsMode())
        {
            l.add("!ReportsTransaction");
        }

        if (!isCentralReportsMode())
        {
            l.add("!ReportsCustom");
        }

        l.add("ReportSchedule");
        l.add("ReportsDataIntegrations");

        return l;
    }

    // ---------------------------------------------------------------------------------------------------------
    // used to handle the "all group" report

    protected IPropertySelectionModel createAllGroupModel(final List<Group> groupList)
    {
        // The array has one slot per group in list order, so model indexes line up with positions
        // in groupList.
        String[] groups = new String[groupList.size()];
        int i = 0;
        for (Group group : groupList)
        {
            if (group.isAllUsersGroup())
            {
                // The all-users group is shown as an empty string rather than its display name;
                // every other group uses its name in the page locale.
                groups[i++] = "";
            }
            else
            {
                groups[i++] = group.getDisplayName(getPage().getLocale());
            }
        }
        return new StringPropertySelectionModel(groups);
    }

    // ---------------------------------------------------------------------------------------------------------

    public IPropertySelectionModel getDeviceJobTypeModel()
    {
        // Offers only the copy, scan and fax job types for device job reports, passing false for
        // the third model argument where the protocol and transaction type models pass true.
        List<PrintJobType> types = new Vector<>();
        types.add(PrintJobType.COPY);
        types.add(PrintJobType.SCAN);
        types.add(PrintJobType.FAX);
        return new LocalizedEnumPropertySelectionModel(types, getLocale(), false);
    }

    // ---------------------------------------------------------------------------------------------------------

    public IPropertySelectionModel getProtocolSelectionModel()
    {
        return new LocalizedEnumPropertySelectionModel(filterPrintJobProtocols(PrintJobProtocol.getEnumList()), getLocale(), true);
    }

    private List<PrintJobProtocol> filterPrintJobProtocols(List<PrintJobProtocol> enumList)
    {
        // Drops GOOGLE_CLOUD_PRINT and keeps every other protocol in its original order.
        return enumList.stream()
                .filter(protocol -> protocol != PrintJobProtocol.GOOGLE_CLOUD_PRINT)
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------------------------------------------------
    // used to identify the type of report param

    public boolean isParamJobType(ReportUserParam userParam)
    {
        return "job-type".equals(userParam.getParam().getName());
    }

    // ---------------------------------------------------------------------------------------------------------

    public boolean isParamDeviceJobType(ReportUserParam userParam)
    {
        return "device-job-type".equals(userParam.getParam().getName());
    }


    // ---------------------------------------------------------------------------------------------------------

    public boolean isParamJobTypeAll(ReportUserParam userParam)
    {
        return "job-type-all".equals(userParam.getParam().getName());
    }

    // ---------------------------------------------------------------------------------------------------------
    // feature flags

    public boolean isEnableExternalDeviceIntegration()
    {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    public boolean isWebCashierEnabled()
    {
        return getConfigManager().getBoolean("web-cashier.enable");
    }

    public boolean isCustomReportsTabVisible()
    {
        return true;
    }

    public String getNotAllReportsWarningTitle()
    {
        return Messages.getString(ReportsBase.class, getLocale(),"ReportsBase.not-all-reports-warning.title");

    }
    public String getNotAllReportsWarningMsg()
    {
        return Messages.getString(ReportsBase.class, getLocale(),"ReportsBase.not-all-reports-warning.msg");

    }

    // ---------------------------------------------------------------------------------------------------------

    public boolean isParamPrinterList(ReportUserParam userParam)
    {
        return "printer-list".equals(userParam.getParam().getName());
    }

    public boolean isParamPrinterGroup(ReportUserParam userParam)
    {
        return "printer-group".equals(userParam.getParam().getName());
    }

    public boolean isParamTransactionType(ReportUserParam userParam)
    {
        return "transaction-type".equals(userParam.getParam().getName());
    }


    public IPropertySelectionModel getTransactionTypeModel()
    {
        // Works on a new list so the removals below do not touch the list returned by getEnumList;
        // removing a type that is absent leaves the list unchanged.
        List<AccountTransactionType> types = new ArrayList<>(AccountTransactionType.getEnumList());

        if (!getPaperCutGlobal().hasPrintModule())
        {
            // PRINT is removed only without the print module, NET is always removed, and
            // VALUE_LOADER is removed unless external device integration is enabled in the
            // configuration.
            types.remove(AccountTransactionType.PRINT);
        }

        types.remove(AccountTransactionType.NET);

        if (!getConfigManager().getBoolean("ext-device.integration-enabled"))
        {
            types.remove(AccountTransactionType.VALUE_LOADER);
        }

        return new LocalizedEnumPropertySelectionModel(types, getLocale(), true);
    }

    // ---------------------------------------------------------------------------------------------------------

    public boolean isParamFromDate(ReportUserParam userParam)
    {
        return "from-date".equals(userParam.getParam().getName());
    }

    public boolean isParamToDate(ReportUserParam userParam)
    {
        return "to-date".equals(userParam.getParam().getName());
    }

    public boolean isParamMinBalance(ReportUserParam userParam)
    {
        return "min-balance".equals(userParam.getParam().getName());
    }


    public boolean isParamMaxBalance(ReportUserParam userParam)
    {
        return "max-balance".equals(userParam.getParam().getName());
    }

    public boolean isParamPaymentMethod(ReportUserParam userParam)
    {
        return "payment-method".equals(userParam.getParam().getName());
    }

    public boolean isParamPaperSize(ReportUserParam userParam)
    {
        return "paper-size".equals(userParam.getParam().getName());
    }

    public boolean isParamProtocolType(ReportUserParam userParam)
    {
        return "protocol".equals(userParam.getParam().getName());
    }

    public boolean isParamGroupType(ReportUserParam userParam)
    {
        return "group-name".equals(userParam.getParam().getName());
    }

    public String getJobTypeDescription(ReportUserParam userParam)
    {
        // The checks run in order: device job type first, then job-type-all, and any other name,
        // including names that are not job type parameters at all, falls back to the "job-type"
        // message.
        if (isParamDeviceJobType(userParam))
        {
            return getMessages().getMessage("device-job-type");
        }

        if(isParamJobTypeAll(userParam))
        {
            return getMessages().getMessage("job-type-all");
        }

        return getMessages().getMessage("job-type");
    }

    public boolean isParamPeriodType(ReportUserParam userParam)
    {
        // Matches any of the four two-period date bounds, so one branch can handle both periods'
        // from and to dates.
        return ("period-1-from-date".equals(userParam.getParam().getName()) ||
                "period-2-to-date".equals(userParam.getParam().getName()) ||
                "period-1-to-date".equals(userParam.getParam().getName()) ||
                "period-2-from-date".equals(userParam.getParam().getName()));
    }

    public boolean isParamPersonalAccountType(ReportUserParam userParam)
    {
        return "personal-account-type".equals(userParam.getParam().getName());
    }

    public boolean isParamOtherThanGroupPrinterGroupPaymentMethodType(ReportUserParam userParam)
    {
        // True for every parameter that is not a payment method, group name or printer group,
        // including the date, balance and job type parameters.
        return !(isParamPaymentMethod(userParam)) && !(isParamGroupType(userParam)) && !(isParamPrinterGroup(userParam));
    }

    // ---------------------------------------------------------------------------------------------------------

    @Resource
    private PaperSizeModel paperSizeModel;

    public IPropertySelectionModel getPaperSizeModel()
    {
        return paperSizeModel.getPaperSizeModel();
    }

    /**
     * Scan reports need the scan reporting feature to be active and, in addition, either the MF
     * edition or development mode; this also decides whether the scanning tab is added.
     */
    public boolean isShowingScanReports()
    {
        return PaperCutFeatures.SCAN_REPORTING.isActive() &&
                (ApplicationEdition.MF.equals(ApplicationInfo.getInstance().getApplicationEdition()) ||
                ApplicationInfo.getInstance().isDevelopmentMode());
    }

    public boolean isServerHasExtDevice()
    {
        // True as soon as the device lookup returns any definition.
        return !extDeviceManager.findExtDeviceDefinitions(null, -1, 1).isEmpty();
    }
}
