/*
 * Builds the look of the Toshiba device screens for one HTTP session. For the inactivity timeout,
 * welcome message, header colours, button labels and login instructions, it uses values from the
 * device manager where set, and the inherited defaults elsewhere. The screen resolution is parsed
 * from the User-Agent header. A custom logo is used when one exists in the web directory, and the
 * Toshiba stylesheet is appended after the inherited ones.
 */
package biz.brarorex.pcng.ext.device.toshiba.resource;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.controller.Toshiba;

import com.papercut.device.web.resource.DefaultDeviceStyle;
import com.papercut.device.web.resource.DeviceStyleBundle;
import com.papercut.device.web.resource.Resolution;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceCommon;
import com.papercut.server.lang.helper.WebContentUtil;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Session scope with a class-based proxy lets singleton beans inject this while each HTTP session
 * gets its own instance.
 */
@Toshiba
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ToshibaDeviceStyle extends DefaultDeviceStyle {

    private static final String STYLE_SOURCE = "/device-web/css/toshiba/style.css";

    private static final Logger logger = LoggerFactory.getLogger(ToshibaDeviceStyle.class);
    /**
     * This matches text such as "(1024x600, 32bpp)", capturing 1024 as width and 600 as height.
     * Case is ignored, and spaces are allowed around the x and after the comma.
     */
    private static final Pattern USER_AGENT_RESOLUTION_PATTERN = Pattern.compile("\\((\\d+)\\s*x\\s*(\\d+),\\s*\\d+bpp\\)", Pattern.CASE_INSENSITIVE);


    private static final String CUSTOM_LOGO = "device/toshiba-v3/logo.png";

    private final ToshibaDeviceManager manager;
    private final WebContentUtil webContentUtil;


    @Autowired
    public ToshibaDeviceStyle(final ExtDeviceAPI extDeviceAPI,
                              final TransactionHelper transactionHelper,
                              final MessageSource messageSource,
                              final ToshibaDeviceManager manager,
                              final WebContentUtil webContentUtil) {
        super(extDeviceAPI, transactionHelper, messageSource);
        this.manager = manager;
        this.webContentUtil = webContentUtil;
    }

    @Override
    protected int computeInactivityTimeout(final long deviceId) {
        // A null timeout from the manager falls back to the inherited computation, which is only
        // run in that case.
        return Optional.ofNullable(manager.getInactivityTimeout(deviceId)).orElseGet(() -> super.computeInactivityTimeout(deviceId));
    }


    protected void populateDeviceStyleBundle(final long deviceId, final DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
        // The welcome message pattern is set only when the manager returns non-null.
        Optional.ofNullable(manager.getWelcomeMessage(deviceId))
                .ifPresent(builder::setWelcomeMessagePattern);
        getConfigValue(deviceId, ToshibaConfig.HEADER_BACKGROUND_COLOR)
                .ifPresent(builder::setHeaderBackgroundColor);
        getConfigValue(deviceId, ToshibaConfig.HEADER_FONT_COLOR)
                .ifPresent(builder::setHeaderTextColor);
        getConfigValue(deviceId, ToshibaConfig.ACCESS_DEVICE_BUTTON_LABEL)
                .ifPresent(builder::setAccessDeviceButtonLabel);
        getConfigValue(deviceId, ToshibaConfig.INTEGRATED_SCANNING_BUTTON_LABEL)
                .ifPresent(builder::setIntegratedScanningButtonLabel);
        // Unlike the settings above, login instructions are passed to the builder without any null
        // or blank check.
        builder.setLoginInstructions(manager.getDeviceConfig(deviceId, ToshibaConfig.LOGIN_INSTRUCTION));
    }

    public static Optional<Resolution> getScreenResolution(final HttpServletRequest request) {
        // These defaults are kept when the header is absent or blank or the pattern does not
        // match.
        int width = 800;
        int height = 480;

        try {
            String userAgent = StringUtils.trimToNull(request.getHeader("User-Agent"));
            if (userAgent != null) {
                Matcher m = USER_AGENT_RESOLUTION_PATTERN.matcher(userAgent);
                if (m.find()) {
                    width = Integer.parseInt(m.group(1));
                    height = Integer.parseInt(m.group(2));
                }
            }
        } catch (Exception e) {
            // Parse errors, such as digit runs too long for an int, are logged at debug level, and
            // the values reached so far are returned.
            logger.debug("Error parsing Toshiba UI resolution: {}", e.getMessage(), e);
        }

        // The result is never empty, so callers always receive a resolution.
        return Optional.of(new Resolution(width, height));
    }

    @Override
    @Nonnull
    public String getLogoSource(final long deviceId) {

        // The custom logo check is global and made on every call, so adding or removing the file
        // takes effect without a restart and applies to all devices.
        if (webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)) {
            return webContentUtil.getRelativeWebPath(CUSTOM_LOGO);
        }

        return super.getLogoSource(deviceId);

    }

    protected Optional<String> getConfigValue(final long deviceId, final ToshibaConfig config) {
        // Values rejected by ExtDeviceCommon.isNotBlankOrDefault become empty, so the builder
        // setter is skipped and its default stays.
        return Optional.of(manager.getDeviceConfig(deviceId, config))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    public boolean isAutoFocusLoginIdField(final long deviceId, final boolean masked) {
        // The login ID field is never auto-focused on this device.
        return false;
    }

    @Override
    @Nonnull
    public List<String> getStyleSources(final long deviceId) {
        // Inherited sheets come first and the Toshiba sheet last, so under the CSS cascade its
        // rules win over equally specific inherited ones.
        return Stream.concat(
            super.getStyleSources(deviceId).stream(),
            Stream.of(STYLE_SOURCE)
        ).collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public List<String> getStyleSources() {
        // This is the same ordering for the variant that takes no device.
        return Stream.concat(
            super.getStyleSources().stream(),
            Stream.of(STYLE_SOURCE)
        ).collect(Collectors.toList());
    }

}
