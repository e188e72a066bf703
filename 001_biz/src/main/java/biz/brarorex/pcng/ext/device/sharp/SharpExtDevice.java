/*
 * Builds Sharp auto-setup parameters by reading this device's admin credentials and hostname from
 * per-device config through the device API. It then combines them with the registered type's
 * display name, the device name and the site server UUID. Prototype scope gives each container
 * lookup its own instance.
 */
package biz.brarorex.pcng.ext.device.sharp;

import biz.brarorex.pcng.ext.device.AutoSetupExtDevice;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharpExtDevice extends AutoSetupExtDevice {

    @Override
    protected @NotNull AutoSetupParams getAutoSetupParams() {
        // Every lookup is keyed by this instance's device id.
        final String adminUser = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.username");
        final String adminPass = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.password");
        final String hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        // Argument order must match the SharpAutoSetupParams constructor. The three trailing flags
        // are always true, whatever the config says.
        return new SharpAutoSetupParams(
                getDeviceAPI().getRegisteredDeviceType(getDeviceId()).getDisplayName(),
                getDeviceName(),
                hostName,
                adminUser,
                adminPass,
                getDeviceAPI().getDeviceSiteServerUuid(getDeviceId()),
                true,
                true,
                true);
    }

}
