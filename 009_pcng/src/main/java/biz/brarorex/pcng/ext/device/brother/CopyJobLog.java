/*
 * Job log for a copy job that keeps mono and color page counts separately and writes them onto a
 * past-print event. The superclass fills the shared fields first.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;

public class CopyJobLog extends JobLog {

  private int _numMonoPages;
  private int _numColorPages;

  public CopyJobLog(boolean isDuplex, String pageSize, int result, int numMonoPages,
      int numColorPages) {
    super(isDuplex, pageSize, result);
    _numMonoPages = numMonoPages;
    _numColorPages = numColorPages;
  }

  /**
   * Total is the sum of both counts; for example, 3 mono and 2 color pages give 5.
   */
  @Override
  public int getTotalPages() {
    return _numMonoPages + _numColorPages;
  }

  public int getNumMonoPages() {
    return _numMonoPages;
  }

  public int getNumColorPages() {
    return _numColorPages;
  }

  @Override
  public void updatePastPrintEvent(PastPrintEvent ppe) {
    // The superclass runs first, so the copy job type, document name and page totals set below
    // take precedence over any values it set. For example, 3 mono and 2 color pages record a total
    // of 5 with 2 color.
    super.updatePastPrintEvent(ppe);
    ppe.setJobType(PrintJobType.COPY);
    ppe.setDocumentName(ExtDeviceUtils.getCopyDocumentName());
    ppe.setTotalPages(getNumMonoPages() + getNumColorPages());
    ppe.setTotalColorPages(getNumColorPages());
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("JobLog <COPY>: ");
    builder.append("duplex = " + isDuplex());
    builder.append(", pageSize = " + getPageSize());
    builder.append(", result = " + getResult());
    builder.append(", mono pages = " + getNumMonoPages());
    builder.append(", color pages = " + getNumColorPages());

    return builder.toString();
  }

}
