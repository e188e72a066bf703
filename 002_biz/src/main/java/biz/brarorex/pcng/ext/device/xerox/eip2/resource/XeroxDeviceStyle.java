/*
 * Provides Xerox look and feel for a user's web session. It fills the style bundle from per-device
 * settings held by XeroxConvAuthManager and reads the screen resolution from the
 * application-canvas header. It picks an icon size from a requested dimension string and chooses
 * between the second-generation and first-generation browser variants of a template or logo. The
 * browser choice depends on the latest browser the manager reports for the device and on the
 * XEROX_MIMIC_FIRST_GEN feature flag. A custom logo in the web directory takes precedence over the
 * default one.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.resource;

import biz.brarorex.pcng.ext.device.xerox.EIPBrowser;
import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.google.common.collect.ImmutableList;
import com.papercut.device.web.resource.DefaultDeviceStyle;
import com.papercut.device.web.resource.DeviceStyleBundle;
import com.papercut.device.web.resource.Resolution;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.feature.PaperCutFeatures;
import com.papercut.server.lang.helper.WebContentUtil;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * Session scope with a class-based proxy gives each HTTP session its own instance while letting
 * the bean be injected into singletons.
 */
@Xerox
@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class XeroxDeviceStyle extends DefaultDeviceStyle {

        private static final String FIRST_GEN_BROWSER_LOGO = "/device-web/images/xerox/logo.png";

        private static final String XEROX_STYLE_SOURCE = "/device-web/css/xerox/style.css";

        /**
         * This pattern matches width-by-height strings such as "800x480" or "800X480" anywhere in
         * the header value, because matching uses find.
         */
        private static final Pattern DIMENSION_PATTERN = Pattern.compile("(\\d+)X(\\d+)", Pattern.CASE_INSENSITIVE);

        /**
         * The sizes must stay in descending order, because getIconSize takes the first size that
         * fits.
         */
        protected static final List<Integer> ICON_SIZES =
                ImmutableList.of(128, 96, 48, 32);

        /**
         * The largest size, 128, is the default.
         */
        protected static final int DEFAULT_ICON_SIZE = ICON_SIZES.get(0);

        protected static final String APPLICATION_CANVAS_HEADER = "application-canvas";

        public static final String ICON_SIZE_REQUEST_HEADER = "uistyle-servicehome-iconsize";

        private static final String CUSTOM_LOGO = "device/xerox/1.5/logo.png";

        private final XeroxConvAuthManager manager;

        private final WebContentUtil webContentUtil;

        @Autowired
        public XeroxDeviceStyle(ExtDeviceAPI extDeviceAPI,
                        TransactionHelper transactionHelper,
                        MessageSource messageSource,
                        XeroxConvAuthManager manager,
                        WebContentUtil webContentUtil) {

                super(extDeviceAPI, transactionHelper, messageSource);
                this.manager = manager;
                this.webContentUtil = webContentUtil;
        }

        /**
         * Each optional setting is applied only when the manager has a value, so builder defaults
         * stay for unset colours, the welcome message and the button label.
         */
        @Override
        protected void populateDeviceStyleBundle(
                        long deviceId,
                        DeviceStyleBundle.DeviceStyleBundleBuilder builder) {

                builder.setNativeKeyboardSupported(manager.isNativeKeyboardSupported(deviceId));

                manager.getHeaderBackgroundColorConfig(deviceId).ifPresent(builder::setHeaderBackgroundColor);
                manager.getHeaderTextColorConfig(deviceId).ifPresent(builder::setHeaderTextColor);
                Optional.ofNullable(manager.getWelcomeMessage(deviceId))
                        .ifPresent(builder::setWelcomeMessagePattern);

                manager.getAccessDeviceButtonLabel(deviceId).ifPresent(builder::setAccessDeviceButtonLabel);
        }

        @Override
        public Optional<Resolution> getResolution(HttpServletRequest request) {
                // For example, an application-canvas header of "1024x600" gives Resolution(1024,
                // 600). A missing header or one without digit pairs gives an empty Optional.
                return Optional.ofNullable(request.getHeader(APPLICATION_CANVAS_HEADER))
                        .map(DIMENSION_PATTERN::matcher)
                        .filter(Matcher::find)
                        .map(matcher -> new Resolution(
                                Integer.parseInt(matcher.group(1)),
                                Integer.parseInt(matcher.group(2))
                        ));
        }

        @Override
        public String getLogoSource(long deviceId) {
            // The second-generation logo is resolved before the browser check because the String
            // overload takes both values directly, so the web directory lookup runs even when the
            // first-generation logo wins.
            return getBrowserTemplatePage(
                    deviceId, resolveLogoSource(deviceId), FIRST_GEN_BROWSER_LOGO);
        }

    /**
     * The custom logo path is relative to the web directory and does not depend on the device.
     * Only the fallback uses the device id, through the superclass.
     */
    protected String resolveLogoSource(long deviceId) {
        // use the custom logo if present, otherwise the default
        if (webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)) {
            return webContentUtil.getRelativeWebPath(CUSTOM_LOGO);
        }
        return super.getLogoSource(deviceId);
    }


    @Override
        public List<String> getStyleSources() {
                return Collections.singletonList(XEROX_STYLE_SOURCE);
        }

        /**
         * The smaller dimension is rounded down to a supported size. "100x60" gives 60 and then
         * 48. "20x20" is below every size, so the inner map yields null, the Optional becomes
         * empty and the result falls back to 128, as it does for null or unparseable input.
         */
        public int getIconSize(@Nullable String requestedIconSizeDimensions) {
                return Optional.ofNullable(requestedIconSizeDimensions).map(DIMENSION_PATTERN::matcher)
                        .filter(Matcher::find)
                        .map(m -> {
                                int requestSize = Math.min(
                                        Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                                return ICON_SIZES.stream()
                                        .filter(size -> requestSize >= size)
                                        .findFirst().orElse(null);
                        })
                        .orElse(DEFAULT_ICON_SIZE);
        }

        /**
         * The second-generation template is used only when the device's latest supported browser
         * is at least the second-generation EIP browser and the mimic-first-gen feature is
         * inactive. No reported browser falls back to first generation. Only the chosen supplier
         * is invoked.
         */
        public String getBrowserTemplatePage(long deviceId,
                        Supplier<String> secondGenBrowserTemplateSupplier,
                        Supplier<String> firstGenBrowserTemplateSupplier) {
                return manager.getLatestSupportedBrowser(deviceId)
                                .filter(browser -> browser.atLeast(EIPBrowser.secondGenEIPBrowser)
                                                && !PaperCutFeatures.XEROX_MIMIC_FIRST_GEN.isActive())
                                .map(browser -> secondGenBrowserTemplateSupplier.get())
                                .orElseGet(firstGenBrowserTemplateSupplier);
        }

        /**
         * This convenience overload wraps fixed strings in suppliers, so both values must already
         * be computed by the caller.
         */
        public String getBrowserTemplatePage(long deviceId,
                        String secondGenBrowserTemplate,
                        String firstGenBrowserTemplate) {

                return getBrowserTemplatePage(deviceId,
                                () -> secondGenBrowserTemplate, () -> firstGenBrowserTemplate);
        }
}
