/*
 * Presents report type, group and format choices with a generate button. Each selection model is
 * rebuilt on every call in the current locale: types and formats offer every enum value, while
 * groups are limited to the reportGroups property. Submitting passes the event on to the generate
 * listener.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportGroupEnum;
import biz.brarorex.pcng.reports.ReportTypeEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import java.util.List;

import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * ReportPanel is a single panel that can be included in a page to present the report generation
 * panel (with report type and format selection and a generate button).
 */
public abstract class ReportPanel extends BaseComponent {

  public abstract List<ReportGroupEnum> getReportGroups();

  public abstract void setReportGroups(List<ReportGroupEnum> reportGroups);

  public abstract ReportTypeEnum getReportType();

  public abstract void setReportType(ReportTypeEnum reportType);

  public abstract ReportGroupEnum getReportGroup();

  public abstract void setReportGroup(ReportGroupEnum reportGroup);

  public abstract ReportExportType getReportFormat();

  public abstract void setReportFormat(ReportExportType reportFormat);

  public abstract IActionListener getGenerateListener();

  /**
   * Does nothing when no generate listener is bound, so the panel can be used without one.
   */
  public void reportSubmit(final IRequestCycle cycle) {
    if (this.getGenerateListener() != null) {
      this.getGenerateListener().actionTriggered(this, cycle);
    }
  }

  public IPropertySelectionModel getReportTypeModel() {
    return new LocalizedEnumPropertySelectionModel(
        ReportTypeEnum.getEnumList(), this.getLocale()
    );
  }

  public IPropertySelectionModel getReportGroupModel() {
    return new LocalizedEnumPropertySelectionModel(this.getReportGroups(), this.getLocale());
  }

  public IPropertySelectionModel getReportFormatModel() {
    return new LocalizedEnumPropertySelectionModel(
        ReportExportType.getEnumList(), this.getLocale()
    );
  }
}
