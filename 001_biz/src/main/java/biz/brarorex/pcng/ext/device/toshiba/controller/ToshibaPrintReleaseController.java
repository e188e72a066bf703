/*
 * Serves the print release page for one device model by filling in the hooks of the shared release
 * controller. Cost display, printer error text, invoiced flag and invoice comment all come from
 * the device manager, looked up by device id, either from device config or from the per-device
 * login session. The job status button flag is added to the model under its own attribute and
 * depends on the Ewb version. That version is read from the request's User-Agent on the first call
 * and then kept on the login session, so later requests reuse it.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.PrintReleaseController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;

@ToshibaController
public class ToshibaPrintReleaseController extends PrintReleaseController {

  private final ToshibaDeviceManager manager;

  /**
   * Model attribute name that the page template reads to show or hide the job status button.
   */
  private final static String SHOW_JOB_STATUS_BUTTON_ATTR = "displayJobStatusButton";
  /**
   * View name returned to the base controller in place of its default template.
   */
  private final static String V3_TEMPLATE = "toshiba/print-release";

  @Autowired
  public ToshibaPrintReleaseController(
      final ToshibaDeviceManager manager, final ExtDeviceAPI extDeviceAPI,
      final ExtDeviceReleaseAPI extDeviceReleaseAPI, @Toshiba final DeviceResources resources,
      final MessageSource messageSource, final UserSession userSession,
      @Toshiba final DeviceStyle style, final EventBus eventBus, ResourceConfig resourceConfig) {
    super(extDeviceAPI, extDeviceReleaseAPI, resources, style,
          messageSource, userSession, eventBus, resourceConfig
    );
    this.manager = manager;
  }

  public boolean isShowPrinterError(final long deviceId) {
    return manager.showPrinterErrors(deviceId);
  }

  @Nullable
  public String getPrinterErrorMessage(final long deviceId, final Locale locale) {
    String msg = manager.getPrinterError(deviceId, locale);
    // trimToNull turns blank or missing text into null, so the page needs one null check to decide
    // whether there is a message; for example " Paper jam " becomes "Paper jam" and "   " becomes
    // null.
    return StringUtils.trimToNull(msg);
  }

  /**
   * When the device has no login session this gives an empty Optional rather than an error, and
   * getAccountInvoiced below behaves the same way.
   */
  protected Optional<String> getAccountInvoiceComment(long deviceId) {
    return Optional.ofNullable(manager.getToshibaLoginSession(deviceId))
                   .map(ToshibaLoginSession::getComment);
  }

  @Override
  protected Optional<Boolean> getAccountInvoiced(final long deviceId) {
    return Optional.ofNullable(manager.getToshibaLoginSession(deviceId))
                   .map(ToshibaLoginSession::isInvoiced);
  }

  @Override
  protected String getPageTemplate() {
    return V3_TEMPLATE;
  }

  @ModelAttribute(SHOW_JOB_STATUS_BUTTON_ATTR)
  protected boolean showJobStatusButton(
      @PathVariable("deviceId") final long deviceId, final HttpServletRequest request) {
    // without a login session there is no EWB version, so the button stays hidden
    return getEwbVersion(deviceId, request)
        .map((ewbVersion) -> manager.showJobStatusButton(deviceId, ewbVersion))
        .orElse(false);
  }

  protected Optional<String> getEwbVersion(final long deviceId, final HttpServletRequest request) {
    Optional<ToshibaLoginSession> optionalSession = Optional.ofNullable(manager.getToshibaLoginSession(deviceId));
    if (optionalSession.isPresent()) {
      ToshibaLoginSession session = optionalSession.get();
      // The version is extracted at most once per login session and stored on it, so later calls
      // skip parsing the header.
      if (StringUtils.isEmpty(session.getEwbVersion())) {
        String userAgent = request.getHeader("User-Agent");
        session.setEwbVersion(manager.extractEwbVersion(userAgent));
      }
      return Optional.of(session.getEwbVersion());
    } else {
      return Optional.empty();
    }
  }

  @Override
  protected boolean isShowCost(final long deviceId) {
    return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.RELEASE_SHOW_COST);
  }
}
