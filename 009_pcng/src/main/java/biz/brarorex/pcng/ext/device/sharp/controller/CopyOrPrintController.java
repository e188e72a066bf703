/*
 * Chooses between copying and print release for a device. During setup it reads the device's
 * enabled functions and its auto-release setting. Depending on those, it jumps straight to account
 * selection or the print job list, returns null, or throws. When the form is submitted, the copy
 * or print button decides the next screen, and any other submit logs the user out.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.util.ApplicationException;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopyOrPrintController extends BaseController
{

  private static final Log logger =
      LogFactory.getLog(CopyOrPrintController.class);

  @Override
  public String getPageName()
  {
    return "copyorprint.jsp";
  }

  @Override
  public BaseController processRequest(
      HttpServletRequest request, HttpServletResponse response)
  {
    // Routing uses only whether each parameter is present; "copy" is checked first.
    String copy = request.getParameter("copy");
    String print = request.getParameter("print");

    if (copy != null) {
      return getControllerStore().getAccountSelectionController();
    } else if (print != null) {
      return getControllerStore().getPrintJobListController();
    } else {
      // Neither button was sent, so the login is ended and the index screen is next.
      performLogout(request);
      IndexController ic = getControllerStore().getIndexController();
      return ic;
    }
  }

  @Override
  public BaseController setup(HttpServletRequest request,
      HttpServletResponse response)
  {
    SharpDeviceSession session = getDeviceSession(request);
    Set<ExtDeviceFunction> functions =
        getExtDevicesIntegrationAPI().getDeviceFunctions(
            session.getSystemDeviceId());

    // Auto-release affects routing only when the device also has release among several functions.
    boolean autoRelease =
        getExtDevicesIntegrationAPI().isReleaseAllOnLoginEnabled(
            session.getSystemDeviceId());
    logger.debug("autoRelease = " + autoRelease);
    logger.debug("functions.size() = " + functions.size());
    logger.debug("functions.contains(RELEASE) = "
        + functions.contains(ExtDeviceFunction.RELEASE));
    logger.debug("functions = " + functions);

    // Anonymous HashSet subclass whose initializer block fills in the three copier-type functions.
    Set<ExtDeviceFunction> copierFunctions = new HashSet<ExtDeviceFunction>(3) {
      {
        add(ExtDeviceFunction.COPIER);
        add(ExtDeviceFunction.SCANNER);
        add(ExtDeviceFunction.FAX);
      }
    };

    // True if there is a copier function, false otherwise. This does a
    // removeAll - see the API.
    boolean hasCopierFunctions =
        new HashSet<ExtDeviceFunction>(functions).removeAll(copierFunctions);

    BaseController target = null;

    // First branch examples: {COPIER} goes to account selection, and so does {COPIER, RELEASE}
    // with auto-release on. {RELEASE} alone matches the next branch and goes to the print job
    // list.
    if ((!functions.contains(ExtDeviceFunction.RELEASE) && hasCopierFunctions)
        || (functions.size() > 1
        && functions.contains(ExtDeviceFunction.RELEASE) && autoRelease)) {
      // Copier Functions
      target = getControllerStore().getAccountSelectionController();
    } else if (functions.size() == 1
        && functions.contains(ExtDeviceFunction.RELEASE)) {
      // Only print job release - so cut to that screen.
      target = getControllerStore().getPrintJobListController();
    } else if (functions.contains(ExtDeviceFunction.RELEASE) && hasCopierFunctions) {
      // Reached when release and a copier function are both present without auto-release, e.g.
      // {COPIER, RELEASE} with auto-release off.
      target = null;
    } else {
      // An empty function set ends here, because it has no release and no copier function.
      logger.error("Unexpected device function: " + functions.toString());
      throw new ApplicationException(
          "Unsupported device function.  Received: " + functions.toString());
    }

    return target;

  }

}
