/*
 * Adapts the shared scan lifecycle controller to this device model, with ToshibaScanJob and
 * ToshibaScanSession as its job and session types. It supplies three hooks: building a scan
 * session for a server job id, checking scan settings through the scan action validator, and
 * pricing a scan from a per-page cost. Every session it builds shares this controller's device
 * manager, job registry, validator, user session and event bus.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaScanSession;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJob;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJobRegistry;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.ScanLifecycleController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.scan.ScanSettings;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaScanLifecycleController
    extends ScanLifecycleController<ToshibaScanJob, ToshibaScanSession> {

  private final ToshibaDeviceManager manager;
  private final ToshibaScanActionValidator scanActionValidator;
  private final Validator validator;
  /**
   * A single registry instance that is handed to every session this controller creates.
   */
  private final ToshibaScanJobRegistry jobRegistry;

  @Autowired
  public ToshibaScanLifecycleController(
      final ToshibaDeviceManager manager, final ExtDeviceAPI extDeviceAPI,
      @Toshiba final DeviceResources resources, @Toshiba final DeviceStyle style,
      final ToshibaScanActionValidator scanActionValidator, final MessageSource messageSource,
      final UserSession userSession, final EventBus eventBus, final ScanSettings scanSettings,
      final ResourceConfig resourceConfig, final Validator validator,
      final ToshibaScanJobRegistry jobRegistry) {
    super(extDeviceAPI, resources, style, messageSource, userSession,
          eventBus, scanSettings, resourceConfig
    );
    this.manager = manager;
    this.scanActionValidator = scanActionValidator;
    this.validator = validator;
    this.jobRegistry = jobRegistry;
  }

  @Override
  protected ToshibaScanSession createDeviceScanSession(final String serverJobId)
      throws ConstraintViolationException {
    // A new session is built on each call; extDeviceAPI, userSession and eventBus are inherited
    // from the base class.
    return new ToshibaScanSession(
        manager, extDeviceAPI, jobRegistry, validator, userSession, eventBus, serverJobId);
  }

  @Override
  protected void preScanStartValidation() throws ConstraintViolationException {
    // Validates the inherited scanSettings bean; a rejected combination surfaces as
    // ConstraintViolationException.
    this.scanActionValidator.validate(scanSettings);
  }

  @Override
  protected double getScanCost(final int pages) {
    // Cost settings are rebuilt on each call from the current user session's device, username and
    // shared account, so the price follows the account selected at that moment.
    ToshibaCostSettings costs = new ToshibaCostSettings(extDeviceAPI,
        manager, userSession.getDeviceId(), userSession.getUsername(),
        userSession.getSharedAccountId()
    );
    // For example, a per-page cost of 0.10 and 4 pages gives 0.40, and zero pages gives 0.
    return costs.getScanCostPerPage() * pages;
  }
}
