package biz.brarorex.pcng.ext.device;

import com.papercut.server.lang.ext.device.DeviceDefinition;
import com.papercut.server.lang.ext.device.ExtDeviceUpgradeException;
import com.papercut.server.lang.ext.device.ExtDeviceUpgradeHooks;
import com.papercut.server.lang.ext.device.ExtDeviceUpgradeRollbackException;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Class that provides empty (placeholder) implementation of all the device upgrade hooks. The
 * class is designed to be subclassed by any technology to implement the hooks as required.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BaseExtDeviceUpgradeHooks implements ExtDeviceUpgradeHooks {

  /**
   * Every device is upgradeable unless a subclass overrides this. Prototype scope means Spring
   * gives each lookup its own instance. The hooks below are no-ops that subclasses override one by
   * one.
   */
  public boolean isUpgradeable(DeviceDefinition deviceDefinition) {
    return true;
  }

  @Override
  public void preStop(DeviceDefinition beforeUpgradeDeviceDefinition)
      throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException {
    // Does nothing in this base implementation
  }

  @Override
  public void postStopPreUpgrade(DeviceDefinition beforeUpgradeDeviceDefinition)
      throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException {
    // Does nothing in this base implementation
  }

  @Override
  public void postUpgradePreStart(DeviceDefinition postUpgradeDeviceDefinition)
      throws ExtDeviceUpgradeException, ExtDeviceUpgradeRollbackException {
    // Does nothing in this base implementation
  }

}
