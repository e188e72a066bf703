/*
 * Device manager that takes its device API and credit utilities from a given Fuji Xerox manager,
 * and whose sessions pass each name given to getDeviceConfig through
 * DellExtDevice.deviceConfigName before the inherited lookup.
 */
package biz.brarorex.pcng.ext.device.dell;

import biz.brarorex.pcng.ext.device.fx.aip.FujiXeroxManagerImpl;

public class DellManagerImpl extends FujiXeroxManagerImpl {
  public DellManagerImpl(FujiXeroxManagerImpl fujiXeroxManager) {
    setExtDeviceIntegrationAPI(fujiXeroxManager.getExtDevAPI());
    setCreditUtilities(fujiXeroxManager.getCreditUtilities());
  }

  @Override
  public FujiXeroxDeviceImpl createDeviceSession(final long deviceId) {
    return new FujiXeroxDeviceImpl(deviceId) {
      @Override
      protected String getDeviceConfig(String configName) {
        return super.getDeviceConfig(DellExtDevice.deviceConfigName(configName));
      }
    };
  }

}
