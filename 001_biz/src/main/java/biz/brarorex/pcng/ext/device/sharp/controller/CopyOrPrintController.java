/*
 * Decides whether a logged-in user sees a choice between copying and releasing print jobs, and
 * routes the answer. setup inspects the device's functions and the release-all-on-login setting
 * and may skip the choice entirely. Otherwise processRequest sends a "copy" submit to account
 * selection, a "print" submit to the print job list, and anything else to logout and the index
 * page.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyOrPrintController extends BaseController
{
    private static final Logger logger = LoggerFactory.getLogger(CopyOrPrintController.class);

    public String getPageName()
    {
        return "copyorprint.jsp";
    }

    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse response)
    {
        String copy = request.getParameter("copy");
        String print = request.getParameter("print");

        if (copy != null) {
            return getControllerStore().getAccountSelectionController();
        }
        else if (print != null) {
            return getControllerStore().getPrintJobListController();
        }
        else {
            performLogout(request);
            return getControllerStore().getIndexController();
        }
    }

    public BaseController setup(final HttpServletRequest request, final HttpServletResponse response)
    {
        final SharpDeviceSession session = getDeviceSession(request);
        final Set<ExtDeviceFunction> functions = getExtDevicesIntegrationAPI().getDeviceFunctions(session.getSystemDeviceId());
        // Null when nobody is logged in; the release-all check is then made without a username.
        final String username  =
          (session.getCurrentLogin() != null) ?
            session.getCurrentLogin().getAuthenticatedUser() :
            null;

        final boolean autoRelease = getExtDevicesIntegrationAPI().isReleaseAllOnLoginEnabled(session.getSystemDeviceId(), username);
        logger.debug("autoRelease = {}", autoRelease);
        logger.debug("functions.size() = {}", functions.size());
        logger.debug("functions.contains(RELEASE) = {}", functions.contains(ExtDeviceFunction.RELEASE));
        logger.debug("functions = {}", functions);

        final Set<ExtDeviceFunction> copierFunctions = new HashSet<>(Set.of(ExtDeviceFunction.COPIER, ExtDeviceFunction.SCANNER, ExtDeviceFunction.FAX));
        // removeAll on a copy reports whether anything was removed, which is true when the device
        // has at least one of copier, scanner or fax. The device's own set is left untouched.
        boolean hasCopierFunctions = new HashSet<>(functions).removeAll(copierFunctions);

        BaseController target = null;
        // Account selection is reached in two cases: no release function but some copier function,
        // e.g. {COPIER, FAX}; or release together with at least one other function while
        // release-all-on-login is on, e.g. {RELEASE, SCANNER} with auto release.
        if (((!functions.contains(ExtDeviceFunction.RELEASE)) && hasCopierFunctions)
            ||
            (
              (functions.size() > 1) && functions.contains(ExtDeviceFunction.RELEASE) && autoRelease
            ))
        {
            target = getControllerStore().getAccountSelectionController();
        }
        else if (functions.size() == 1 && functions.contains(ExtDeviceFunction.RELEASE))
        {
            // A device whose only function is release goes straight to the job list.
            target = getControllerStore().getPrintJobListController();
        }
        else if ((functions.contains(ExtDeviceFunction.RELEASE)) && hasCopierFunctions)
        {
            // Intended skip to normal processing.
            target = null;
        }
        else
        {
            // Every other combination ends here, for example an empty function set, or release
            // plus only non-copier functions with auto release off.
            logger.error("Unexpected device function: {}", functions);
            throw new ApplicationException("Unsupported device function.  Received: " + functions);
        }

        return target;
    }
}
