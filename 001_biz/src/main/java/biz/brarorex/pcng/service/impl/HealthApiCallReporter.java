package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.HealthApiCalled;

/**
 * Implementations collect data between health API calls and render it as URL parameters.
 */
public interface HealthApiCallReporter {

  /**
   * Accumulate data for the next health api call
   */
  void handleHealthApiCalled(HealthApiCalled healthApiCalled);

  /**
   * Generate a URL parameter string representing the accumulated data to send
   */
  String getReportAsUrlParameters();
}
