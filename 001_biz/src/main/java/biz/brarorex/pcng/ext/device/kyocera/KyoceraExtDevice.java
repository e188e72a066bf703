/*
 * Builds the auto-setup parameters for a registered device. The admin username, admin password and
 * hostname are read from its stored config by key, while the device type's display name, device
 * name and site server UUID come from the device API. Prototype scope gives each Spring lookup a
 * new instance.
 */
package biz.brarorex.pcng.ext.device.kyocera;

import biz.brarorex.pcng.ext.device.AutoSetupExtDevice;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class KyoceraExtDevice extends AutoSetupExtDevice {

  @Override
  @NotNull
  protected AutoSetupParams getAutoSetupParams() {
    final String adminUser = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.username");
    final String adminPass = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.password");
    final String hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");

    return new AutoSetupParams(
          getDeviceAPI().getRegisteredDeviceType(getDeviceId()).getDisplayName(),
          getDeviceName(),
          hostName,
          adminUser,
          adminPass,
          getDeviceAPI().getDeviceSiteServerUuid(getDeviceId()),
          true
    );
  }

}
