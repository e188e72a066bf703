/*
 * Ends a user's session on the device side. The shared logout controller does the common logout
 * work and calls deviceLogout, which this subclass hands to the device manager's logoutMds for the
 * given device id. The Spring constructor passes the qualifier-marked resources and style, plus
 * the shared services, straight to the base class and keeps only the manager.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.LogoutController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@ToshibaController
public class ToshibaLogoutController extends LogoutController {

  private final static Logger logger = LoggerFactory.getLogger(ToshibaLogoutController.class);

  private final ToshibaDeviceManager manager;

  @Autowired
  public ToshibaLogoutController(
      ToshibaDeviceManager manager, ExtDeviceAPI extDeviceAPI, @Toshiba DeviceResources resources,
      @Toshiba DeviceStyle style, MessageSource messageSource, UserSession userSession,
      EventBus eventBus, ResourceConfig resourceConfig) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.manager = manager;
  }

  @Override
  protected void deviceLogout(final long deviceId) {
    manager.logoutMds(deviceId);
  }
}
