/*
 * Supplies the per-session look of Xerox device pages: stylesheets, logo, header colors and
 * labels, icon size and screen resolution. Per-device settings come from XeroxConvAuthManager,
 * which also reports the newest EIP browser a device supports. getBrowserTemplatePage uses that
 * browser to choose between a second-generation and a first-generation variant, and the logo
 * lookup goes through it. Canvas and icon dimensions are parsed from request headers with one
 * shared WIDTHxHEIGHT pattern.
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

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Session scope gives each HTTP session its own instance, and the class-based proxy lets
 * longer-lived beans hold a reference that resolves to the current session's instance.
 */
@Xerox
@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.TARGET_CLASS)

public class XeroxDeviceStyle extends DefaultDeviceStyle {

  private static final String FIRST_GEN_BROWSER_LOGO = "/device-web/images/xerox/logo.png";
  private static final String XEROX_STYLE_SOURCE = "/device-web/css/xerox/style.css";
  /**
   * Finds the first digits-x-digits run anywhere in the text, with either case of x, so "800x480"
   * and "800X480" both match.
   */
  private static final Pattern DIMENSION_PATTERN = Pattern.compile("(\\d+)X(\\d+)", Pattern.CASE_INSENSITIVE);
  /**
   * Sizes must stay in descending order, because getIconSize takes the first entry that fits as
   * the largest.
   */
  protected static final List<Integer> ICON_SIZES = ImmutableList.of(128, 96, 48, 32);
  protected static final int DEFAULT_ICON_SIZE = XeroxDeviceStyle.ICON_SIZES.getFirst();
  protected static final String APPLICATION_CANVAS_HEADER = "application-canvas";
  public static final String ICON_SIZE_REQUEST_HEADER = "uistyle-servicehome-iconsize";
  private static final String CUSTOM_LOGO = "device/xerox/1.5/logo.png";

  private final XeroxConvAuthManager manager;
  private final WebContentUtil webContentUtil;

  @Autowired
  public XeroxDeviceStyle(ExtDeviceAPI extDeviceAPI,
                          TransactionHelper transactionHelper,
                          MessageSource messageSource,
                          XeroxConvAuthManager manager, WebContentUtil webContentUtil) {
    super(extDeviceAPI, transactionHelper, messageSource);
    this.manager = manager;
    this.webContentUtil = webContentUtil;
  }

  protected void populateDeviceStyleBundle(
    long deviceId, DeviceStyleBundle.DeviceStyleBundleBuilder builder) {

    builder.setNativeKeyboardSupported(manager.isNativeKeyboardSupported(deviceId));

    // Each optional setting is applied only when it is configured, so the builder otherwise keeps
    // its existing value.
    manager.getHeaderBackgroundColorConfig(deviceId).ifPresent(builder::setHeaderBackgroundColor);
    manager.getHeaderTextColorConfig(deviceId).ifPresent(builder::setHeaderTextColor);

    // The welcome message is returned as a nullable value rather than an Optional, so it is
    // wrapped before being applied.
    Optional.ofNullable(manager.getWelcomeMessage(deviceId)).ifPresent(builder::setWelcomeMessagePattern);
    manager.getAccessDeviceButtonLabel(deviceId).ifPresent(builder::setAccessDeviceButtonLabel);
    manager.getIntegratedScanningButtonLabel(deviceId).ifPresent(builder::setIntegratedScanningButtonLabel);
  }

  /**
   * Reads the canvas size from the application-canvas header, and a missing header or one with no
   * match yields empty. For example, "800x480" gives Resolution(800, 480). Digit runs too long for
   * an int make parseInt throw NumberFormatException.
   */
  public Optional<Resolution> getResolution(HttpServletRequest request) {
    return Optional.ofNullable(request.getHeader(APPLICATION_CANVAS_HEADER))
      .map(DIMENSION_PATTERN::matcher)
      .filter(Matcher::find)
      .map(matcher -> new Resolution(
        Integer.parseInt(matcher.group(1)),
        Integer.parseInt(matcher.group(2))));
  }

  @Override
  public @Nonnull String getLogoSource(long deviceId) {
    // Both logo paths are resolved before the browser check, so the custom-logo file lookup runs
    // even when the first-gen logo is returned.
    return getBrowserTemplatePage(deviceId,
      resolveLogoSource(deviceId),
      FIRST_GEN_BROWSER_LOGO
    );
  }
  protected String resolveLogoSource(long deviceId) {
    // A custom logo in the web directory takes precedence over the base class's logo.
    if (webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)) {
      return webContentUtil.getRelativeWebPath(CUSTOM_LOGO);
    }
    return super.getLogoSource(deviceId);
  }

  //Override so that the relative path to the style is specific to Xerox.
  @Override
  public @Nonnull List<String> getStyleSources(long deviceId) {
    // The Xerox stylesheet is appended after the base sources, so it is always last in the list.
    return Stream.concat(
        super.getStyleSources(deviceId).stream(),
        Stream.of(XEROX_STYLE_SOURCE))
      .collect(Collectors.toList());
  }

  @Override
  public @Nonnull List<String> getStyleSources() {
    return Stream.concat(
        super.getStyleSources().stream(),
        Stream.of(XEROX_STYLE_SOURCE))
      .collect(Collectors.toList());
  }

  /**
   * Picks the largest supported icon size that fits the smaller requested dimension. For example,
   * "100x60" gives a minimum of 60, and the first size in the descending list that is not above 60
   * is 48. A null or unmatched value gives the default of 128.
   */
  public int getIconSize(@Nullable String requestedIconSizeDimensions) {
    return Optional.ofNullable(requestedIconSizeDimensions)
      .map(DIMENSION_PATTERN::matcher)
      .filter(Matcher::find)
      .map(m -> {
        int iconSize = Integer.min(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        return ICON_SIZES.stream()
          .filter(size -> iconSize >= size)
          .findFirst()
          .orElse(null);
      }).orElse(DEFAULT_ICON_SIZE);
  }

  /**
   * Returns the endpoint page based on supplier depending on what browser is used. If the latest firmware EIP2 browser
   * is supported (and first gen mimicking is not active) returns the second generation page. Otherwise defaults to the
   * first gen page.
   */
  public String getBrowserTemplatePage(final long deviceId,
                                       final Supplier<String> secondGenBrowserTemplateSupplier,
                                       final Supplier<String> firstGenBrowserTemplateSupplier) {

    // The second-gen page is chosen only when the device reports a browser, that browser is at
    // least second gen, and the first-gen mimic feature is off. Any other case, including no known
    // browser, falls to the first-gen supplier, which is invoked only then.
    return manager.getLatestSupportedBrowser(deviceId)
      .filter(browser -> browser.atLeast(EIPBrowser.secondGenEIPBrowser) && !PaperCutFeatures.XEROX_MIMIC_FIRST_GEN.isActive())
      .map(browser -> secondGenBrowserTemplateSupplier.get())
      .orElseGet(firstGenBrowserTemplateSupplier);
  }

  public String getBrowserTemplatePage(final long deviceId,
                                       final String secondGenBrowserTemplate,
                                       final String firstGenBrowserTemplate) {
    // This form takes values that are already computed and wraps them in suppliers.
    return getBrowserTemplatePage(deviceId,() -> secondGenBrowserTemplate, () -> firstGenBrowserTemplate);
  }
}
