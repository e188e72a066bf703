/*
 * Exception type that passes a message, and optionally a cause, to ApplicationException and adds
 * no state of its own.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ApplicationException;

public class CentralReportDataFailedException extends ApplicationException {

  private static final long serialVersionUID = -291819367729551568L;

  public CentralReportDataFailedException(String message, Throwable cause) {
    super(message, cause);
  }

  public CentralReportDataFailedException(String message) {
    super(message);
  }
}
