/*
 * Clears both back-button flags on the device session and logs the current user out. It then
 * points both request processing and setup at the store's start controller. Its page URL is the UI
 * root directory, not its page name.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexController extends BaseController {
 private static final Logger logger = LoggerFactory.getLogger(IndexController.class);

 public IndexController() {
  super();
 }

 @Override
 public String getPageURL() {
  return "/device/sharp_osa/ui/";
 }

 @Override
 public String getPageName() {
  return "index.jsp";
 }

 @Override
 public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
  // Make sure if they lost the session in the authentication method type screen that they will retry
  getDeviceSession(request).setCardLoginBackButtonPressed(false);
  getDeviceSession(request).setLoginChoiceBackButtonPressed(false);

  logger.debug("Logging out device session out index controller");
  performLogout(request);

  // The front controller calls setup on the start controller returned here, so the start
  // controller decides which page is finally shown.
  return getControllerStore().getStartController();
 }

 @Override
 public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
  return getControllerStore().getStartController();
 }

}
