package biz.brarorex.pcng.ext.device.brother;

import biz.brarorex.pcng.domain.event.PastPrintEvent;

/**
 * Represents a generic job from the device. This abstract class is extended for
 * each of the job types.
 * 
 */
public abstract class JobLog {
  private boolean _isDuplex;

  private String _pageSize;

  private int _result;

  /**
   * Each job type defines its own count; for scans it is the number of sent pages.
   */
  public abstract int getTotalPages();

  public JobLog(boolean isDuplex, String pageSize, int result) {
    _isDuplex = isDuplex;
    _pageSize = pageSize;
    _result = result;
  }

  public boolean isDuplex() {
    return _isDuplex;
  }

  public int getResult() {
    return _result;
  }

  public String getPageSize() {
    return _pageSize;
  }

  /**
   * Sets only duplex and paper size; subclasses call this first and then add job type, pages and
   * document name.
   */
  public void updatePastPrintEvent(PastPrintEvent ppe) {
    ppe.setDuplex(isDuplex());
    ppe.setPaperSizeName(getPageSize());
  }
}
