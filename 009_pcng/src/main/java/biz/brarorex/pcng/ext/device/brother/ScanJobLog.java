/*
 * Job log for a scan, which reports its number of sent pages as its page total.
 * updatePastPrintEvent first lets JobLog copy the duplex flag and paper size. It then marks the
 * event as a scan, derives the document name from the destination and sets the page counts.
 * toString renders every field for logging.
 */
package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScanJobLog extends JobLog {
  private static final Log logger = LogFactory.getLog(ScanJobLog.class);

  private String _scanTo;

  private String _resolution;

  private String _colorMode;

  private int _numSendPages;

  private String _destination;

  public ScanJobLog(boolean isDuplex, String pageSize, int result, String scanTo, String resolution, String colorMode,
      int numSendPages, String destination) {
    super(isDuplex, pageSize, result);
    _scanTo = scanTo;
    _resolution = resolution;
    _colorMode = colorMode;
    _numSendPages = numSendPages;
    _destination = destination;
  }

  @Override
  public int getTotalPages() {
    // A scan's page total is the number of pages it sent.
    return _numSendPages;
  }

  public String getScanTo() {
    return _scanTo;
  }

  public String getResolution() {
    return _resolution;
  }

  public String getColorMode() {
    return _colorMode;
  }

  public int getNumSendPages() {
    return _numSendPages;
  }

  public String getDestination() {
    return _destination;
  }

  @Override
  public void updatePastPrintEvent(PastPrintEvent ppe) {
    super.updatePastPrintEvent(ppe);
    ppe.setJobType(PrintJobType.SCAN);
    String destination = getDestination();
    /*
     * A destination of "Unsupported" is cleared from the logged document name.
     */
    if ("Unsupported".equalsIgnoreCase(destination)) {
      logger.debug("Clearing scan job destination of \"Unsupported\"");
      destination = "";
    }
    ppe.setDocumentName(ExtDeviceUtils.getScanDocumentName(destination));
    ppe.setTotalPages(getNumSendPages());
    // The colour count is set only for a case-insensitive match on "Color". With 5 pages sent and
    // mode "color", both totals become 5. With any other mode, or null, the colour total is left
    // as the event already had it.
    if ("Color".equalsIgnoreCase(getColorMode())) {
      ppe.setTotalColorPages(getNumSendPages());
    }
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("JobLog <SCAN>: ");
    sb.append("duplex = " + isDuplex());
    sb.append(", pageSize = " + getPageSize());
    sb.append(", result = " + getResult());
    sb.append(", scan to = " + getScanTo());
    sb.append(", resolution = " + getResolution());
    sb.append(", color mode = " + getColorMode());
    sb.append(", number of sent pages = " + getNumSendPages());
    sb.append(", destination = " + getDestination());
    return sb.toString();
  }
}
