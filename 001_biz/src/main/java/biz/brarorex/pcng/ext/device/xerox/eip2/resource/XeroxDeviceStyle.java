/*
 * Supplies Xerox panel styling per HTTP session: it fills the style bundle from per-device
 * settings in XeroxConvAuthManager, reads screen and icon sizes from request header values, and
 * chooses between second- and first-generation browser variants of pages and logos. That choice
 * goes through getBrowserTemplatePage, which combines the manager's latest supported browser with
 * a feature flag.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.resource;

import static java.util.Optional.ofNullable;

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

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Xerox
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class XeroxDeviceStyle extends DefaultDeviceStyle {
  private static final String FIRST_GEN_BROWSER_LOGO = "/device-web/images/xerox/logo.png";

  private static final String XEROX_STYLE_SOURCE = "/device-web/css/xerox/style.css";
  /**
   * Matches the first WIDTHxHEIGHT digit pair anywhere in a header value, with the X in either
   * case, for example 800x480.
   */
  private static final Pattern DIMENSION_PATTERN = Pattern.compile("(\\d+)X(\\d+)", Pattern.CASE_INSENSITIVE);
  /**
   * Must stay in descending order, because getIconSize takes the first entry not larger than the
   * request, which is then the largest size that fits.
   */
  protected static final List<Integer> ICON_SIZES = ImmutableList.of(128, 96, 48, 32);
  protected static final int DEFAULT_ICON_SIZE = ICON_SIZES.get(0);

  protected static final String APPLICATION_CANVAS_HEADER = "application-canvas";

  public static final String ICON_SIZE_REQUEST_HEADER = "uistyle-servicehome-iconsize";
  private static final String CUSTOM_LOGO = "device/xerox/1.5/logo.png";

  private final XeroxConvAuthManager manager;
  private final WebContentUtil webContentUtil;

  @Autowired
  public XeroxDeviceStyle(
      final ExtDeviceAPI extDeviceAPI,
      final TransactionHelper transactionHelper,
      final MessageSource messageSource,
      final XeroxConvAuthManager manager,
      final WebContentUtil webContentUtil) {
    super(extDeviceAPI, transactionHelper, messageSource);

    this.manager = manager;
    this.webContentUtil = webContentUtil;
  }

  @Override
  protected void populateDeviceStyleBundle(long deviceId, DeviceStyleBundle.DeviceStyleBundleBuilder builder) {
    // Optional settings are copied into the builder only when present, so absent ones keep
    // whatever the builder already holds. The welcome message is nullable and is wrapped to fit
    // the same pattern.
    builder.setNativeKeyboardSupported(manager.isNativeKeyboardSupported(deviceId));
    manager.getHeaderBackgroundColorConfig(deviceId).ifPresent(builder::setHeaderBackgroundColor);
    manager.getHeaderTextColorConfig(deviceId).ifPresent(builder::setHeaderTextColor);
    ofNullable(manager.getWelcomeMessage(deviceId)).ifPresent(builder::setWelcomeMessagePattern);
    manager.getAccessDeviceButtonLabel(deviceId).ifPresent(builder::setAccessDeviceButtonLabel);
    manager.getIntegratedScanningButtonLabel(deviceId).ifPresent(builder::setIntegratedScanningButtonLabel);
  }

  @Override
  public Optional<Resolution> getResolution(HttpServletRequest request) {
    // A header of 1024x600 yields Resolution(1024, 600). A missing header, or one with no digit
    // pair, gives empty, while a number too large for an int makes parseInt throw.
    return Optional.ofNullable(request.getHeader(APPLICATION_CANVAS_HEADER))
        .map(DIMENSION_PATTERN::matcher)
        .filter(Matcher::find)
        .map(matcher -> new Resolution(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
  }

  @Override
  public String getLogoSource(long deviceId) {
    // The custom or default logo is resolved before the browser check, even when the
    // first-generation logo is what gets returned.
    return getBrowserTemplatePage(deviceId, resolveLogoSource(deviceId), FIRST_GEN_BROWSER_LOGO);
  }

  protected String resolveLogoSource(long deviceId) {
    // A logo file placed in the web directory replaces the inherited default logo for
    // second-generation browsers.
    return webContentUtil.fileExistsInWebDir(CUSTOM_LOGO)
        ? webContentUtil.getRelativeWebPath(CUSTOM_LOGO)
        : super.getLogoSource(deviceId);
  }

  @Override
  public List<String> getStyleSources() {
    return Collections.singletonList(XEROX_STYLE_SOURCE);
  }

  public int getIconSize(@Nullable final String requestedIconSizeDimensions) {
    return ofNullable(requestedIconSizeDimensions)
        .map(DIMENSION_PATTERN::matcher)
        .filter(Matcher::find)
        .map(m -> {
          // The smaller side decides: 100x80 gives 80, and the first listed size not above it is
          // 48. Below 32 nothing fits, the mapper returns null and Optional.map turns that into
          // empty, so 128 is returned, as it is for null or unmatched input.
          int requestSize = Math.min(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
          //noinspection CodeBlock2Expr
          return ICON_SIZES.stream()
              .filter(size -> requestSize >= size)
              .findFirst()
              .orElse(null);
        })
        .orElse(DEFAULT_ICON_SIZE);
  }

  public String getBrowserTemplatePage(long deviceId, Supplier<String> secondGenBrowserTemplateSupplier, Supplier<String> firstGenBrowserTemplateSupplier) {
    // Second-generation content is used only when the manager reports a browser at least
    // secondGenEIPBrowser and the mimic-first-gen feature is inactive. No reported browser also
    // falls back to first generation, and the suppliers let callers skip building the unused page.
    return manager.getLatestSupportedBrowser(deviceId)
        .filter(b -> b.atLeast(EIPBrowser.secondGenEIPBrowser) && !PaperCutFeatures.XEROX_MIMIC_FIRST_GEN.isActive())
        .map(b -> secondGenBrowserTemplateSupplier.get())
        .orElseGet(firstGenBrowserTemplateSupplier);
  }

  public String getBrowserTemplatePage(long deviceId, String secondGenBrowserTemplate, String firstGenBrowserTemplate) {
    return getBrowserTemplatePage(deviceId, () -> secondGenBrowserTemplate, () -> firstGenBrowserTemplate);
  }
}
