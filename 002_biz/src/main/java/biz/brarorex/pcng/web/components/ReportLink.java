/*
 * Renders a link that runs a report, either straight away in a new browser window or through the
 * ReportParams page, which collects parameters first. Link text, icon and target are derived from
 * the layout, export type and collectParams properties. buildServiceParams packs the export type
 * and the collect flag into the two service parameters that runReport reads back and requires. An
 * unknown report id makes getReportId throw ApplicationException, which formatLinkText catches so
 * it can fall back to the raw id.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportDefinitions;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.ReportParams;
import biz.brarorex.pcng.web.services.ReportService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReportLink is a link component for executing a Report. The link runs the report and the
 * result is opened in the user's browser. If you wish the link to show a form first, set the
 * 'collectParams' property to true and this will result in a Report Param Page being shown.
 */
public abstract class ReportLink extends BaseComponent {

  private static final Logger logger = LoggerFactory.getLogger(ReportLink.class);

  public static final int LAYOUT_AS_ACTION = 1;
  public static final int LAYOUT_AS_ROW = 2;
  public static final int LAYOUT_PLAIN = 3;
  public static final String EXPORT_ALL = "ALL";

  private static final String GENERIC_REPORT_ICON = "report";

  /**
   * @return the ID string of the report that this link points to
   */
  public abstract String getReportIdString();

  /**
   * @return the link text to use. If blank, the title of the report is used for the link text
   */
  public abstract String getLinkText();

  public abstract String getLinkTextSuffix();

  public abstract String getTitle();

  public abstract DataParams getDataParams();

  public abstract String getExportType();

  public abstract boolean isUseLinkTextAsTitle();

  public abstract int getLayout();

  public abstract boolean isCollectParams();

  public abstract ReportDefinitions getReportDefinitions();

  /**
   * With parameter collection on, every layout except the row layout uses the generic report icon;
   * otherwise the icon asset is named after the export type.
   */
  public IAsset getIconAsset(final String typeName) {
    final ReportExportType type = ReportExportType.getEnum(typeName);
    return (
        (this.getLayout() != LAYOUT_AS_ROW && this.isCollectParams())
            ? this.getAsset(GENERIC_REPORT_ICON)
            : this.getAsset(type.getName())
    );
  }

  public String formatLinkText() {
    String linkText = this.getLinkText();
    // A blank link text falls back to the report's default title in the page locale; if the id is
    // unknown, getReportId throws and the raw id string is used.
    if (StringUtils.isBlank(linkText)) {
      try {
        final ReportDefinition rd = this.getReportDefinitions().getReportDefinition(
            this.getReportId()
        );
        linkText = rd.getDefaultTitle(this.getPage().getLocale());
      } catch (final ApplicationException ae) {
        // This most likely indicates that the definition cannot be found.
        // A link is worth it nonetheless
        ReportLink.logger.error(ae.getMessage(), ae);
        linkText = this.getReportIdString();
      }
    }

    final String suffix = this.getLinkTextSuffix();
    if (StringUtils.isNotBlank(suffix)) {
      // These five suffixes are message keys and get localized; any other suffix is appended as
      // given, so "today" adds the localized message while "archived" adds " archived".
      if (suffix.equals("today") || suffix.equals("last-7-days")
          || suffix.equals("last-30-days") || suffix.equals("previous-month")
          || suffix.equals("adhoc")) {
        linkText += " " + this.getMessage(suffix);
      } else {
        linkText += " " + suffix;
      }
    }

    return linkText;
  }

  public String getRealExportType() {
    // With no export type set, action links default to PDF and other layouts to "ALL", which
    // isSingleExportType treats as not a single type.
    if (this.getExportType() == null) {
      if (this.getLayout() == LAYOUT_AS_ACTION) {
        return ReportExportType.PDF.getName();
      } else {
        return ReportLink.EXPORT_ALL;
      }
    }
    return this.getExportType();
  }

  public boolean isSingleExportType() {
    return (!ReportLink.EXPORT_ALL.equals(this.getRealExportType()));
  }

  /**
   * Order matters: runReport reads index 0 as the export type name and index 1 as the collect
   * flag.
   */
  public List<Object> buildServiceParams(final String exportType) {
    final List<Object> l = new ArrayList<>(2);
    l.add(exportType);
    l.add(this.isCollectParams());
    return l;
  }

  public String getLinkTarget() {
    // Direct runs open in a new window; collecting params stays in the same window so the form is
    // shown there.
    return (this.isCollectParams()) ? "" : "_blank";
  }

  public void runReport(final IRequestCycle cycle) {
    final String userName = ((Visit) this.getPage().getVisit()).getUserName();
    boolean collectParams = false;

    String exportTypeName = this.getRealExportType();
    final Object[] params = cycle.getServiceParameters();
    // The service parameters always override the property-derived export type and collect flag;
    // anything other than exactly two parameters is rejected.
    if (params != null && params.length == 2) {
      exportTypeName = (String) params[0];
      collectParams = (Boolean) params[1];
    } else {
      throw new IllegalArgumentException("Require a report export type parameter.");
    }

    final ReportExportType exportType = ReportExportType.getEnum(exportTypeName);

    final Locale locale = this.getPage().getLocale();

    final ReportID repID = this.getReportId();
    // The raw link text property is used here, without the default-title fallback or suffix that
    // formatLinkText adds.
    final String titleOverride = this.isUseLinkTextAsTitle() ? this.getLinkText() : this.getTitle();
    DataParams dataParams = this.getDataParams();
    if (dataParams == null) {
      dataParams = new DataParams();
    }

    if (collectParams) {
      final ReportParams paramPage = (ReportParams) cycle.getPage("ReportParams");
      paramPage.collectParams(cycle, repID, dataParams, titleOverride, exportType);
    } else {
      // The run is flagged as centralized only for central-reports logins.
      final boolean centralized = (this.getPaperCutPage().getPaperCutVisit().getLoginType()
          == LoginType.CentralReports);
      ReportService.redirectAndRunReport(
          repID, dataParams, titleOverride, exportType, locale, userName, centralized, cycle
      );
    }
  }

  /**
   * Throws ApplicationException naming the id and listing the available ids, instead of returning
   * null.
   */
  private ReportID getReportId() {
    final ReportID id = ReportID.getEnum(this.getReportIdString());
    if (id == null) {
      throw new ApplicationException(
          "Unknown report id: " + this.getReportIdString()
              + ", Available: " + ReportID.getEnumList()
      );
    }
    return id;
  }
}
