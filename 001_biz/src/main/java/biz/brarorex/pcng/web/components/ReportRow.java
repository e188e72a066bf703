/*
 * Renders one report entry and runs the report when one of its export buttons is submitted. For
 * CentralReports logins, the row is skipped when the report definition is not marked
 * central-reports capable. The dateRange parameter decides which period choices
 * getReportPeriodModel offers. runReport turns the chosen period, or page-supplied DataParams,
 * into report parameters. Ad hoc periods go to the ReportParams page so dates can be collected;
 * any other choice is redirected straight to ReportService.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.ReportPeriodComparisonEnum;
import biz.brarorex.pcng.domain.ReportPeriodEnum;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportDefinitions;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.ReportParams;
import biz.brarorex.pcng.web.services.ReportService;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class ReportRow extends BaseComponent {

    /**
     * Values accepted for the dateRange parameter, which is compared case-insensitively.
     */
    public static final String DATE_RANGE_STANDARD = "STANDARD";
    public static final String DATE_RANGE_ADHOC_ONLY = "ADHOC";
    public static final String DATE_RANGE_PERIOD_COMPARISON = "DATE_RANGE_PERIOD_COMPARISON";

    /**
     * Expected submit button names. runReport compares them case-sensitively, and a name that
     * matches none leaves the export type null.
     */
    public static final String EXPORT_TYPE_PDF = "PDF";
    public static final String EXPORT_TYPE_HTML = "HTML";
    public static final String EXPORT_TYPE_CSV = "CSV";

    /**
     * The name of the button that was clicked, e.g. PDF, HTML or CSV.
     */
    public abstract String getSubmitImageTag();

    /**
     * Report ID passed through from page.
     */
    public abstract String getReportIdString();

    public abstract DataParams getDataParams();

    public abstract String getDateRange();

    public abstract boolean isShowSample();

    public abstract boolean isShowHTML();

    public abstract boolean isShowCSV();


    public abstract ReportDefinitions getReportDefinitions();

    public abstract LocalizedEnum getReportPeriodType();

    public abstract void setReportPeriodType(LocalizedEnum rpe);

    /**
     * For CentralReports logins, a report whose definition is not central-reports capable renders
     * nothing at all; other logins render every row.
     */
    @Override
    // ==============================================================================
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

        // Some reports/features are disabled depending on the permissions applied to the login
        if (getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.CentralReports) {

            ReportDefinition rd = getReportDefinitions().getReportDefinition(getReportId());

            if (!rd.isCentralReportsCapable()) {
                return;
            }
        }

        // all other reports are ok
        super.renderComponent(writer, cycle);
    }

    // ==============================================================================
    public String getReportTitle() {
        String title = "";
        // getReportId has already thrown for an unknown ID string, so the else branch is reached
        // only when the ID is valid but has no definition.
        ReportDefinition rd = getReportDefinitions().getReportDefinition(getReportId());
        if (rd != null) {
            title = rd.getDefaultTitle(getPage().getLocale());
        } else {
            throw new ApplicationException("Invalid report ID defined on ReportRow component: " + getReportId());
        }
        return title;
    }

    // ==============================================================================
    public String getSampleImageURL() {
        // The sample image is looked up by the raw report ID string; for an ID string X the path
        // is /images/sample-reports/X.png.
        String reportIDString = getReportIdString();
        return "/images/sample-reports/" + reportIDString + ".png";
    }

    // ==============================================================================
    public IPropertySelectionModel getReportPeriodModel() {

        // Chooses the period list from dateRange: the standard period list, the comparison period
        // list, or a list holding only ADHOC. Any other non-null value, including an empty string,
        // throws.
        if (getDateRange().compareToIgnoreCase(DATE_RANGE_STANDARD) == 0) {
            return new LocalizedEnumPropertySelectionModel(ReportPeriodEnum.getEnumList(), getLocale(), false);
        } else if (getDateRange().compareToIgnoreCase(DATE_RANGE_PERIOD_COMPARISON) == 0) {

            return new LocalizedEnumPropertySelectionModel(ReportPeriodComparisonEnum.getEnumList(), getLocale(), false);
        } else if (getDateRange().compareToIgnoreCase(DATE_RANGE_ADHOC_ONLY) == 0) {

            List<ReportPeriodEnum> l = new ArrayList<>();
            l.add(ReportPeriodEnum.ADHOC);
            return new LocalizedEnumPropertySelectionModel(l, getLocale(), true);
        } else {
            throw new ApplicationException("Invalid/unexpected date Range: " + getDateRange());
        }
    }

    // ==============================================================================
    public void runReport(IRequestCycle cycle) {

        // Runs the report in this order: pick the export type, build DataParams unless the page
        // supplied them, then either hand off ad hoc periods or redirect to run the report.
        String userName = ((Visit) getPage().getVisit()).getUserName();
        ReportExportType exportType = null;

        // Get report title and export type required
        if (getSubmitImageTag() == null) {
            throw new ApplicationException("Invalid/unexpected image tag id: " + getSubmitImageTag());
        }

        if (getSubmitImageTag().equals(EXPORT_TYPE_PDF)) {
            exportType = ReportExportType.getEnum(EXPORT_TYPE_PDF);
        } else if (getSubmitImageTag().equals(EXPORT_TYPE_HTML)) {
            exportType = ReportExportType.getEnum(EXPORT_TYPE_HTML);
        } else if (getSubmitImageTag().equals(EXPORT_TYPE_CSV)) {
            exportType = ReportExportType.getEnum(EXPORT_TYPE_CSV);
        }

        /*
         * Handle report run parameters of:
         *   * Predefined / set data params
         *   * Standard start to end date picker (ie not comparison and not adhoc)
         *   * reporting comparison date ranges
         *   * adhoc reporting date ranges - to be picked up on the ReportParams page
         */
        DataParams dataParams = getDataParams();
        // Page-supplied DataParams take precedence; they are built from dateRange and the selected
        // period only when absent.
        if (dataParams == null) {
            // user picked item from drop down, start to end date
            if (hasDateRange() &&
                    getDateRange().compareToIgnoreCase(DATE_RANGE_STANDARD) == 0) {

                // If the selected value is not a ReportPeriodEnum, dataParams stays null and is
                // passed on as null.
                if (getReportPeriodType() instanceof ReportPeriodEnum periodType) {
                    dataParams = new DataParams(periodType.getFromDate(), periodType.getToDate());
                }
            } else if (hasDateRange() && getDateRange().compareToIgnoreCase(DATE_RANGE_PERIOD_COMPARISON) == 0) {
                // In comparison mode the selection must be a ReportPeriodComparisonEnum; its two
                // from/to pairs become the two periods being compared.
                final ReportPeriodComparisonEnum periodType = (ReportPeriodComparisonEnum) getReportPeriodType();
                dataParams = new DataParams(
                        periodType.getPeriodOneFromDate(),
                        periodType.getPeriodOneToDate(),
                        periodType.getPeriodTwoFromDate(),
                        periodType.getPeriodTwoToDate());

            } else {
                // No date range, or one other than standard or comparison (such as ad hoc only),
                // gives empty parameters.
                dataParams = new DataParams();
            }
        }

        ReportID repID = getReportId();
        Locale locale = getPage().getLocale();
        // The report's default title is sent as the title override. getReportTitle also throws if
        // the report has no definition.
        String titleOverride = getReportTitle();

        // hand off to the ReportParams page so the adhoc dates can be picked
        if (getReportPeriodType() == ReportPeriodEnum.ADHOC ||
                getReportPeriodType() == ReportPeriodComparisonEnum.ADHOC
        ) {
            // Ad hoc periods of either enum end here: ReportParams receives the report ID, the
            // parameters built so far, the title and the export type, and collects the dates.
            ReportParams paramPage = (ReportParams) cycle.getPage("ReportParams");
            paramPage.collectParams(cycle, repID, dataParams, titleOverride, exportType);
            // Returning skips the centralized check and the direct redirect below.
            return;
        }

        // If logged in via CentralReports, then set to centralized
        boolean centralized = getPaperCutPage().getPaperCutVisit().getLoginType() == LoginType.CentralReports;

        // Use a redirect then if no dates to collect - just run the report proper and display
        ReportService.redirectAndRunReport(repID,
                dataParams,
                titleOverride,
                exportType,
                locale,
                userName,
                centralized,
                cycle
        );
    }

    // ==============================================================================
    private ReportID getReportId() {
        // An unknown ID string fails, and the message lists the valid IDs.
        ReportID id = ReportID.getEnum(getReportIdString());
        if (id == null) {
            throw new ApplicationException("Unknown report id: " + getReportIdString() + ", Available: " + ReportID.getEnumList());
        }
        return id;
    }

    // ==============================================================================
    public boolean hasDateRange() {
        // A blank dateRange means runReport keeps page-supplied DataParams or builds empty ones.
        return StringUtils.isNotBlank(getDateRange());
    }

}
