/*
 * Prepares everything the header page reads. setup chooses a logo path from the device's platform
 * type and publishes a look-and-feel bean whose header colors are read from device config when the
 * page asks for them. It also publishes the screen dimensions, the card-reader key-press flag, the
 * login timeout in milliseconds and the card-number newline flag. processRequest does nothing and
 * returns this controller, while setup returns null once the attributes are set.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;
import biz.brarorex.pcng.web.util.CustomContent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.DecimalFormat;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeaderController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(HeaderController.class);
    /**
     * Logo paths are relative to the custom web directory; setup picks exactly one of these three
     * per request.
     */
    private static final String SHARP_CUSTOM_LOGO_PATH = "device/sharp/logo.png";
    private static final String HP_CUSTOM_LOGO_PATH = "device/hp-osa/logo.png";
    private static final String TOSHIBA_CUSTOM_LOGO_PATH = "device/toshiba-econnect/logo.png";

    @Override
    public String getPageName() {
        return "header.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        // NO-OP
        return this;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        SharpDeviceSession deviceSession = getDeviceSession(request);

        String logoPath;
        // Only HP_OSA and TOSHIBA_ECONNECT get their own logo; every other device type falls
        // through to the Sharp logo.
        switch (deviceSession.getOSADeviceType()) {
            case HP_OSA:
                logoPath = HP_CUSTOM_LOGO_PATH;
                break;

            case TOSHIBA_ECONNECT:
                logoPath = TOSHIBA_CUSTOM_LOGO_PATH;
                break;

            default:
                logoPath = SHARP_CUSTOM_LOGO_PATH;
                break;
        }

        // The anonymous bean below captures this value and the session, so the logo and color
        // lookups run when the page calls them, not here.
        final String CUSTOM_LOGO_PATH = logoPath;

        // Provide the look-and-feel bean
        request.setAttribute("lookAndFeel", new LookAndFeel() {

            @Override
            public String getHeaderColor() {
                // A session without a system device id can't be looked up in device config, so the
                // page gets the literal "DEFAULT" instead.
                if (deviceSession.getSystemDeviceId() == null) {
                    return "DEFAULT";
                }
                return getSharpManager().getDeviceConfig(deviceSession, "ext-device.sharp_osa.header.color");
            }

            @Override
            public String getHeaderTextColor() {
                if (deviceSession.getSystemDeviceId() == null) {
                    return "DEFAULT";
                }
                return getSharpManager().getDeviceConfig(deviceSession, "ext-device.sharp_osa.header.textcolor");
            }

            @Override
            public boolean isCustomLogo() {
                // The file check runs each time the page asks, so whether the custom logo shows
                // depends on the web directory at render time.
                return CustomContent.fileExistsInWebDir(CUSTOM_LOGO_PATH);
            }

            @Override
            public String getCustomLogoPath() {
                return "/custom/" + CUSTOM_LOGO_PATH;
            }

            @Override
            public String getReleaseListFormat() {
                return null;
            }

            @Override
            public Hashtable<String, String> getCustomMessages() {
                return null;
            }
        });

        // Provide screen dimension info
        if (deviceSession.getScreenWidth() > 0) {
            request.setAttribute("screenWidth", deviceSession.getScreenWidth());
        }
        if (deviceSession.getScreenHeight() > 0) {
            request.setAttribute("screenHeight", deviceSession.getScreenHeight());
            int headerHeight = 55;
            int footerHeight = 25;
            // The inner table gets the screen height minus a fixed 55 header and 25 footer, e.g. a
            // 480 high screen gives 480 - 55 - 25 = 400.
            request.setAttribute("innerTableHeight", deviceSession.getScreenHeight() - headerHeight - footerHeight);

            // is10inch is published only inside this branch, so it is absent whenever the screen
            // height is unknown.
            Boolean is10inch = deviceSession.is10inch();
            request.setAttribute("is10inch", is10inch);
        }

        // Allow page to enable/disable keypress generation by native card reader
        // authentication method if enabled.
        logger.debug("Is Native Card Reader Authentication Enabled {}",
                deviceSession.isNativeCardReaderAuthenticationEnabled());
        // With native card reader authentication on, the page is told not to turn card reads into
        // key presses.
        if (deviceSession.isNativeCardReaderAuthenticationEnabled()) {
            request.setAttribute("readCardAsKeyPressDisabled", true);
        } else {
            request.setAttribute("readCardAsKeyPressDisabled", false);
        }

        // Retrieve login timeout and pass the value to the page
        String timeout = getSharpManager()
                .getDeviceConfig(deviceSession, "ext-device.sharp_osa.timeout.login.secs");
        // Only plain digits with an optional decimal fraction count as a number, so "30" becomes
        // "30000" and "1.5" becomes "1500". A sign, an exponent or any other text uses the default
        // seconds times 1000 instead.
        if (timeout.matches("\\d+(\\.\\d+)?")) {
            // Matches a number
            // Avoid scientific notation
            DecimalFormat fmt = new DecimalFormat("0");
            // The "0" pattern prints a whole number with no grouping and no exponent, rounding any
            // fractional milliseconds.
            timeout = fmt.format(Double.parseDouble(timeout) * 1000.0);
        } else {
            timeout = String.valueOf(SharpManager.DEFAULT_LOGIN_TIMEOUT_SECS * 1000);
        }
        logger.debug("setting login timeout :{}", timeout);
        request.setAttribute("loginTimeout", timeout);

        request.setAttribute("cardNumberNotEndingWithNewLine",
                getSharpManager().isCardNumberNotEndingWithNewLine(deviceSession));

        // null is returned after all attributes are set; processRequest is the method that returns
        // this controller.
        return null;
    }
}
