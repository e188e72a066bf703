package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.ext.device.ExtDeviceDefinition;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import com.google.common.base.MoreObjects;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseHandler {

    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(BaseHandler.class);

    private static final String ROOT_PATH = "/device/%s";

    private static final String CUSTOM_LOGO = "device/%s/logo.png";

    // Request scoped values, available for any sub classes.
    @Inject
    ServletContext _servletContext;

    @Inject
    HttpHeaders _httpHeaders;

    @Inject
    HttpServletRequest _httpRequest;

    @PathParam("device")
    String _devicePath;

    @PathParam("device_id")
    long _deviceId;

    @Autowired
    TransactionHelper _transactionHelper;

    @Autowired
    FujiXeroxManager _fujiXeroxManager;

    @Autowired
    ExtDeviceManager _extDeviceManager;

    @Autowired
    SystemDefaultLocaleManager _systemDefaultLocaleManager;

    @Autowired
    PrinterManager _printerManager;

    /**
     * A model contain information to display to the user on a JSP page
     */
    static class RequestModel extends HashMap<String, Object> {

        private static final long serialVersionUID = 3400417401058898013L;

        static RequestModel create() {
            return new RequestModel();
        }
    }

    interface DeviceRunnable {

        /**
         * Handles a request for a device that has a session. Called by
         * {@link #withDevice(long, biz.brarorex.pcng.ext.device.fx.controller.BaseHandler.DeviceRunnable)}.
         *
         * @param deviceSession the device session which stores device settings
         * @return a {@link jakarta.ws.rs.core.Response} to be returned to
         * the device
         */
        public Response safeGet(FujiXeroxManager xeroxManager, DeviceSession deviceSession,
                RequestModel model);
    }

    // Return a view (JSP) to display to the user
    Response getRequestDispatcher(String relativePath, RequestModel model) {
        logger.debug("{}: dispatch to: {}, model: {}", new Object[]{
            getClass().getSimpleName(),
            relativePath,
            model == null ? "<null>" : model.toString().replace("\r", "\\r").replace("\n", "\\n")
        });
        return Response.ok(new Viewable("/" + relativePath, model)).build();
    }

    // Tell the device browser to request another URL
    Response getRedirectDispatcher(String relativePath) {
        logger.debug("{}: redirect to: {}", getClass().getSimpleName(), relativePath);
        return Response.status(Response.Status.TEMPORARY_REDIRECT).header("Location", relativePath).build();
    }

    // Tell the device browser to request another URL
    Response getRedirectDispatcherViaGet(String relativePath) {
        logger.debug("{}: redirect to: {}", getClass().getSimpleName(), relativePath);
        return Response.status(Response.Status.SEE_OTHER).header("Location", relativePath).build();
    }

    /**
     * This method gets the device session then executes an operation within a
     * transaction. If the device has no session, or an error occurs, a
     * redirect to the init page is returned.
     *
     * @param deviceId the device to use
     * @param deviceRunnable object whose run method wraps the execution of the
     * operation on the device.
     * @return this will be a dispatch response to a JSP page or a redirect
     * response.
     */
    Response withDevice(final long deviceId, final DeviceRunnable deviceRunnable) {

        String origThreadName = Thread.currentThread().getName();
        try {
            if (logger.isDebugEnabled()) {
                Thread.currentThread().setName(_devicePath + "-" + deviceId + "-" + _httpRequest.getRemoteAddr() + " " + origThreadName);
            }

            return (Response) getTransactionHelper().runInTransaction((TransactionHelper.InTxnRunnable) () -> {
                // Get the DeviceSession associated with the Xerox device ID
                FujiXeroxManager xeroxManager = getFXManager();
                final DeviceSession deviceSession = xeroxManager.getDeviceSession(deviceId);
                logger.debug("Device Session: {}", deviceSession);

                if (deviceSession != null) {
                    final RequestModel model = createBaseRequestModel(deviceId);
                    // Copy 'carry forward' information into the model
                    model.put("lookAndFeel", deviceSession.getLookAndFeel());
                    model.put("loggedInUsername", deviceSession.getLoggedInUsername());
                    model.put("colorDepth", deviceSession.getColorDepth());

                    logger.debug("Invoke '{}' with model: {}", deviceRunnable, model);
                    return deviceRunnable.safeGet(xeroxManager, deviceSession, model);

                } else {
                    // Tell the device we don't know anything about it
                    return getRedirectDispatcher("init");
                }
            });

        } catch (Throwable ex) {
            // Unhandled error occurred
            logger.error("{}: Error handling request for device ID: {}, IP: {}. {}", new Object[]{
                getClass().getSimpleName(),
                deviceId,
                _httpRequest.getRemoteAddr(),
                ex.getMessage(),
                ex
            });

            final String msg = URLEncoder.encode(StringUtils.isBlank(ex.getMessage())
                    ? ex.toString() : ex.getMessage(), StandardCharsets.UTF_8);

            // Return user to the Init with the error so it can display the
            // error message in the device browser
            return getRedirectDispatcher("init?error=" + msg);
        } finally {
            if (logger.isDebugEnabled()) {
                Thread.currentThread().setName(origThreadName);
            }
        }
    }

    Double getDeviceGeneration(final DeviceSession deviceSession) {
        return MoreObjects.firstNonNull(deviceSession.getDeviceGenerationNumber(), 9.0);
    }

    RequestModel createBaseRequestModel(final long deviceId) {
        final RequestModel model = RequestModel.create();
        // setup base model
        boolean fullScreenUI = isFullScreenUI(deviceId);
        try {
            String[] dimensions = getDeviceResolution(_httpHeaders, fullScreenUI);
            model.put("width", dimensions[0]);
            model.put("height", dimensions[1]);

            String logoPath = getLogoPath();
            model.put("logopath", logoPath);
            model.put("customLogo", StringUtils.startsWith(logoPath, "/custom"));

            model.put("deviceName", StringUtils.trimToEmpty(getDeviceName(deviceId)));
            model.put("appName", getFXManager().getApplicationName());
            model.put("basePath", getRootPath(_devicePath));
            model.put("lang", Locale.getDefault().getLanguage());

        } catch (Exception e) {
            logger.error("Error setting up base model: {}", e.getMessage(), e);
        }

        return model;
    }

    // See if we can get the device config to check if we are in full screen or
    // not
    private boolean isFullScreenUI(final long deviceId) {
        boolean fullScreen = true;
        try {
            fullScreen = !"Y".equalsIgnoreCase(getExtDevAPI().getDeviceConfig(deviceId, "ext-device.fuji_xerox_aip.ui.statusbar-enabled"))
                    && !"Y".equalsIgnoreCase(getExtDevAPI().getDeviceConfig(deviceId, "ext-device.fuji_xerox_aip.ui.toolbar-enabled"));

        } catch (Exception ex) {
            logger.error("Error retrieving configuration for device id: {} - {}", deviceId, String.valueOf(ex));
        }
        return fullScreen;
    }

    String[] getDeviceResolution(final HttpHeaders httpHeaders, final boolean fullScreen) {
        String headerName = fullScreen
                ? "device-ui-resolution" : "device-ui-touchable-region";

        if (httpHeaders.getRequestHeader(headerName) == null || httpHeaders.getRequestHeader(headerName).isEmpty()) {
            return new String[]{"800", "600"};
        }

        final String screenSizeHeader = httpHeaders.getRequestHeader(headerName).getFirst();
        return screenSizeHeader.split("X");
    }

    @Nullable
    String getDeviceName(long deviceId) {
        ExtDeviceDefinition extDeviceDefinition = getExtDeviceManager().getExtDeviceDefinition(deviceId);
        return extDeviceDefinition != null ? extDeviceDefinition.getDisplayName() : null;
    }

    @Nullable
    protected String getLoggedInUsername(DeviceSession deviceSession, boolean required) {
        // Get the 'logged in' username
        String username = deviceSession.getLoggedInUsername();

        if (username == null && required) {
            throw new ApplicationException("No user logged in but one was required.");
        }
        return username;
    }

    protected Locale getUserLocale(final long deviceId) {
        Locale userLocale;

        final String lang = getDeviceLanguage(deviceId);
        if (StringUtils.isNotBlank(lang) && !"DEFAULT".equalsIgnoreCase(lang)) {
            userLocale = new Locale(lang);
        } else {
            userLocale = _httpRequest.getLocale();
            if (userLocale == null) {
                userLocale = getSystemDefaultLocaleManager().getDefaultLocale();
                if (userLocale == null) {
                    userLocale = Locale.getDefault();
                }
            }
        }
        return userLocale;
    }

    @Nullable
    String getDeviceLanguage(final long deviceId) {

        Printer printer = getPrinterManager().getPrinterById(deviceId);

        // Only look up the locale for an existing, non-deleted external device
        if (printer != null && !printer.isDeleted() && printer.isExternalDevice()) {
            String lang = null;
            try {
                lang = getFXManager().getExtDevAPI().getDeviceConfig(deviceId, "ext-device.fuji_xerox_aip.locale");
            } catch (ServiceException e) {
                logger.error("Failed to lookup locale settings on the device '{}': {}", deviceId, String.valueOf(e));
            }
            return lang;
        }

        return null;
    }

    private static boolean isPaperCutBrand() {
        return ApplicationInfo.getInstance().isPaperCutBrand();
    }

    String getLogoPath() {
        if (!isPaperCutBrand()) {
            return null;
        }

        final String devicePath = _devicePath;
        final String logoPath = getCustomLogoPath(devicePath);

        if (CustomContent.fileExistsInWebDir(logoPath)) {
            return "/custom/" + logoPath;
        } else {
            return getRootPath(devicePath) + "/img/logo.png";
        }
    }

    private static String getCustomLogoPath(String devicePath) {
        return String.format(CUSTOM_LOGO, devicePath);
    }

    private static String getRootPath(String devicePath) {
        return String.format(ROOT_PATH, devicePath);
    }

    FujiXeroxManager getFXManager() {
        return _fujiXeroxManager;
    }

    TransactionHelper getTransactionHelper() {
        return _transactionHelper;
    }

    ExtDeviceManager getExtDeviceManager() {
        return _extDeviceManager;
    }

    SystemDefaultLocaleManager getSystemDefaultLocaleManager() {
        return _systemDefaultLocaleManager;
    }

    PrinterManager getPrinterManager() {
        return _printerManager;
    }

    ExtDeviceIntegrationAPI getExtDevAPI() {
        return _fujiXeroxManager.getExtDevAPI();
    }
}
