/*
 * Adapts the shared print release page controller for devices handled by ToshibaDeviceManager.
 * Each hook answers with a per-device lookup on that manager. Printer error display and the
 * job-status button come from the manager, and cost display comes from device config. The invoice
 * comment and invoiced flag come from the login session the manager keeps for the device id. The
 * ewb version used for the button is taken from the User-Agent header once and cached on that
 * session, so later requests reuse it. With no login session, the session-based hooks return empty
 * and the button is hidden.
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

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;

@ToshibaController
public class ToshibaPrintReleaseController extends PrintReleaseController {

  /**
   * Every override delegates here, keyed by the device id it is given.
   */
  private final ToshibaDeviceManager manager;
  /**
   * Model key under which the result of showJobStatusButton reaches the page template.
   */
  private static final String SHOW_JOB_STATUS_BUTTON_ATTR = "displayJobStatusButton";
  private static final String V3_TEMPLATE = "toshiba/print-release";

  @Autowired
  public ToshibaPrintReleaseController(
      ToshibaDeviceManager manager,
      ExtDeviceAPI extDeviceAPI,
      ExtDeviceReleaseAPI extDeviceReleaseAPI,
      @Toshiba DeviceResources resources,
      MessageSource messageSource,
      UserSession userSession,
      @Toshiba DeviceStyle style,
      EventBus eventBus,
      ResourceConfig resourceConfig) {
    super(
        extDeviceAPI,
        extDeviceReleaseAPI,
        resources,
        style,
        messageSource,
        userSession,
        eventBus,
        resourceConfig);
    this.manager = manager;
  }

  public boolean isShowPrinterError(long deviceId) {
    return manager.showPrinterErrors(deviceId);
  }

  /**
   * Blank text from the manager comes back as null, so callers need only a null check; "   " gives
   * null and " Paper jam " gives "Paper jam".
   */
  @Nullable
  public String getPrinterErrorMessage(long deviceId, Locale locale) {
    String msg = manager.getPrinterError(deviceId, locale);
    return StringUtils.trimToNull(msg);
  }

  protected Optional<String> getAccountInvoiceComment(long deviceId) {
    // A missing login session gives an empty Optional instead of failing, and so does a null
    // comment, because Optional.map turns a null result into empty.
    return Optional.ofNullable(manager.getToshibaLoginSession(deviceId))
        .map(ToshibaLoginSession::getComment);
  }

  protected Optional<Boolean> getAccountInvoiced(long deviceId) {
    return Optional.ofNullable(manager.getToshibaLoginSession(deviceId))
        .map(ToshibaLoginSession::isInvoiced);
  }

  protected String getPageTemplate() {
    return V3_TEMPLATE;
  }

  /**
   * Spring calls this before the handler methods of this controller and puts the result in the
   * model, so their request paths must carry a deviceId variable. It is false whenever no login
   * session exists.
   */
  @ModelAttribute(SHOW_JOB_STATUS_BUTTON_ATTR)
  protected boolean showJobStatusButton(
      @PathVariable("deviceId") long deviceId, HttpServletRequest request) {
    return getEwbVersion(deviceId, request)
        .map(ewbVersion -> manager.showJobStatusButton(deviceId, ewbVersion))
        .orElse(false);
  }

  /**
   * Fills the session's ewb version from the User-Agent on first use and changes the session
   * object itself, so later calls for the same session skip extraction.
   */
  protected Optional<String> getEwbVersion(long deviceId, HttpServletRequest request) {
    Optional<ToshibaLoginSession> optionalSession =
        Optional.ofNullable(manager.getToshibaLoginSession(deviceId));
    if (optionalSession.isPresent()) {
      ToshibaLoginSession session = optionalSession.get();
      // isEmpty counts both null and "" as unset, so an extraction that gave an empty string is
      // tried again on the next request.
      if (StringUtils.isEmpty(session.getEwbVersion())) {
        String userAgent = request.getHeader("User-Agent");
        session.setEwbVersion(manager.extractEwbVersion(userAgent));
      }
      return Optional.of(session.getEwbVersion());
    } else {
      return Optional.empty();
    }
  }

  /**
   * Reads the same RELEASE_SHOW_COST flag as ToshibaPrintSettingsController, so both pages show or
   * hide cost together.
   */
  protected boolean isShowCost(long deviceId) {
    return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.RELEASE_SHOW_COST);
  }
}
