package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportDefinition;
import biz.brarorex.pcng.reports.ReportDefinitions;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.ReportParams;
import biz.brarorex.pcng.web.services.ReportService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;

/**
 * This component/tag class is used to render a link to a report with specific
 * characteristics.
 * 
 * 
 */
public abstract class ReportLink extends BaseComponent {

  private static final Log logger = LogFactory.getLog(ReportLink.class);

  // Layout defines the relationship between the output record and the links.

  /** LAYOUT_AS_ACTION displays the report in the selected format. */
  public static final int LAYOUT_AS_ACTION = 1;

  /** LAYOUT_AS_ROW displays the links for this report across the page. */
  public static final int LAYOUT_AS_ROW = 2;

  /** LAYOUT_PLAIN displays the reports within LI elements separted into 1 ul. */
  public static final int LAYOUT_PLAIN = 3;

  /** This is used as a 'code' to explicitly request all the links. */
  public static final String EXPORT_ALL = "ALL";

  /** Generic 'icon' used when parameters are collected before running. */
  private static final String GENERIC_REPORT_ICON = "report";

  /**
   * 
   * @return the report id string
   */
  public abstract String getReportIdString();

  /**
   * @return the link text
   */
  public abstract String getLinkText();

  /**
   * @return the link text suffix
   */
  public abstract String getLinkTextSuffix();

  /**
   * @return proposed title for the link
   */
  public abstract String getTitle();

  /**
   * @return overrides for filtering, state etc.
   */
  public abstract DataParams getDataParams();

  /**
   * @return the export type to use - if left null a default selection is
   *         built.
   */
  public abstract String getExportType();

  /**
   * @return if this is true then the LinkText will be used as the title.
   */
  public abstract boolean isUseLinkTextAsTitle();

  /**
   * 
   * @return layout code as per the LAYOUT_* constants above.
   */
  public abstract int getLayout();

  /**
   * 
   * @return <b>true</b> if params should be collected else run straight if
   *         possible.
   */
  public abstract boolean isCollectParams();

  /**
   * 
   * @return the report definitions, used to determine the default report
   *         title.
   */
  public abstract ReportDefinitions getReportDefinitions();

  /**
   * 
   * @param typeName
   * @return the asset for the icon to display for the specified report export
   *         type, unless this component is configured to collect parameters
   *         first. In which case we only care that an icon is going to be
   *         displayed and for that it would be the same in all cases. So we
   *         return the specific generic report icon in that case.
   */
  public IAsset getIconAsset(String typeName) {
    // Resolved even when the generic icon is returned.
    ReportExportType type = ReportExportType.getEnum(typeName);

    // Collecting parameters first shows a single generic icon, except in row layout, which always
    // shows the per-type icon.
    if ((getLayout() != LAYOUT_AS_ROW) && isCollectParams()) {
      return getAsset(GENERIC_REPORT_ICON);
    } else {
      return getAsset(type.getName());
    }
  }

  /**
   * 
   * @return link display text appropriate to the report id, title, suffix, user
   *         selections.
   */
  public String formatLinkText() {

    String linkText = getLinkText();

    // Falls back to the report definition's localized default title. If the id is unknown,
    // getReportId throws ApplicationException, and the raw id string is shown instead.
    if (StringUtils.isBlank(linkText)) {

      try {
        ReportDefinition rd = getReportDefinitions().getReportDefinition(getReportId());
        linkText = rd.getDefaultTitle(getPage().getLocale());
      } catch (ApplicationException ae) {
        logger.error(ae.getMessage(), ae);
        linkText = getReportIdString();
      }
    }

    String suffix = getLinkTextSuffix();
    if (StringUtils.isNotBlank(suffix)) {
      // These known suffixes are message keys and get translated. Any other suffix is appended as
      // given.
      if (suffix.equals("today") || suffix.equals("last-7-days") || suffix.equals("last-30-days")
          || suffix.equals("previous-month") || suffix.equals("adhoc")) {
        linkText += (" " + getMessage(suffix));
      } else {
        linkText += (" " + suffix);
      }
    }

    return linkText;

  }

  public String getRealExportType() {
    // No explicit type gives PDF for the action layout and every export type for the other
    // layouts.
    if (getExportType() == null) {
      if (getLayout() == ReportLink.LAYOUT_AS_ACTION) {
        return ReportExportType.PDF.getName();
      } else {
        return ReportLink.EXPORT_ALL;
      }
    } else {
      return getExportType();
    }
  }

  public boolean isSingleExportType() {
    return !ReportLink.EXPORT_ALL.equals(getRealExportType());
  }

  /**
   * 
   * @return the service parameters: the export type and the collect params flag
   */
  public List<Object> buildServiceParams(String exportType) {

    // The order must match runReport: export type first, then the collect-params flag.
    List<Object> l = new ArrayList<Object>(2);
    l.add(exportType);
    l.add(Boolean.valueOf(isCollectParams()));

    return l;
  }

  public String getLinkTarget() {
    // Runs straight into a new window. Parameter collection stays in the same window.
    return isCollectParams() ? "" : "_blank";
  }

  /**
   * run the report export into whatever layout the template specifies.
   * 
   * @param cycle
   * 
   */
  public void runReport(IRequestCycle cycle) {

    String userName = ((Visit) getPage().getVisit()).getUserName();
    boolean collectParams = false;

    String exportTypeName = this.getRealExportType();

    // run report
    Object[] params = cycle.getServiceParameters();

    // The params should contain the exportTypeName and 'collectParams'
    // parameter.
    if ((params == null) || (params.length != 2)) {
      // Exactly two parameters are required, in the order built by buildServiceParams.
      throw new IllegalArgumentException("Require a report export type parameter.");
    } else {
      // The service parameter always overrides the export type taken from getRealExportType.
      exportTypeName = (String) params[0];
      collectParams = ((Boolean) params[1]).booleanValue();
    }

    ReportExportType exportType = ReportExportType.getEnum(exportTypeName);

    Locale locale = getPage().getLocale();
    ReportID repID = this.getReportId();
    String titleOverride = isUseLinkTextAsTitle() ? this.getLinkText() : this.getTitle();
    DataParams dataParams = getDataParams();
    if (dataParams == null) {
      // An empty DataParams stands in when no overrides are given, so callees never get null.
      dataParams = new DataParams();
    }

    if (collectParams) {
      ReportParams paramPage = (ReportParams) cycle.getPage("ReportParams");
      paramPage.collectParams(cycle, repID, dataParams, titleOverride, exportType);
    } else {
      ReportService.redirectAndRunReport(repID, dataParams, titleOverride, exportType, locale, userName,
              cycle);
    }
  }

  private ReportID getReportId() {
    ReportID id = ReportID.getEnum(getReportIdString());
    if (id == null) {
      // The message lists every known id to help spot a misspelled id string.
      throw new ApplicationException("Unknown report id: " + getReportIdString() + ", Available: "
              + ReportID.getEnumList());
    }
    return id;
  }
}
