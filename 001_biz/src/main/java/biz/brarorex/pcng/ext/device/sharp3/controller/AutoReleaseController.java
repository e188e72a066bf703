/*
 * Reports how many held jobs were released at login and, whether the page is shown, submitted or
 * skipped, always continues to credential caching.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows how many held jobs were released at login, or skips ahead when there are none.
 */
public class AutoReleaseController extends BaseController {

  private static final Logger logger = LoggerFactory.getLogger(AutoReleaseController.class);

  @Override
  public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
    // Any submission of the page just continues to credential caching.
    return getControllerStore().getCacheCredentialsController();
  }

  @Override
  public String getPageName() {
    return "autoRelease.jsp";
  }

  @Override
  public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
    SharpDeviceSession session = getDeviceSession(request);

    int numJobsReleased = session.getNumberHeldJobsAtLogin();
    // For example, 3 released jobs formats the message with "3" and renders the page; a count of
    // zero or less skips the page.
    if (numJobsReleased > 0) {
      request.setAttribute(
          "message",
          Messages.getString(
              request,
              "EnableDeviceController.auto-release-jobs",
              Integer.toString(numJobsReleased)));

      logger.debug(numJobsReleased + " job released");
      return null;
    } else {
      return getControllerStore().getCacheCredentialsController();
    }
  }
}
