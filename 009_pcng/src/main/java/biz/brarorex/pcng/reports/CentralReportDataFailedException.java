/*
 * Application exception carrying a message and an optional cause, raised when central report data
 * cannot be produced.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ApplicationException;

public class CentralReportDataFailedException extends ApplicationException {

  public CentralReportDataFailedException(String message, Throwable cause) {
    super(message, cause);
  }

  public CentralReportDataFailedException(String message) {
    super(message);
  }
}
