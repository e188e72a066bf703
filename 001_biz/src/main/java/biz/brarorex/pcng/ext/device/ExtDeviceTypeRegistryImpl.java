/*
 * Registers external device types. Adding a type first records its config options under the type's
 * key in ExtDeviceConfigOptionRegistry, then stores the type in ExtDeviceTypes. Lookups by type
 * string read from ExtDeviceTypes.
 */
package biz.brarorex.pcng.ext.device;

import com.papercut.server.lang.ext.device.ExtDeviceConfigOption;
import com.papercut.server.lang.ext.device.ExtDeviceConfigOptionRegistry;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.ExtDeviceTypeRegistry;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class ExtDeviceTypeRegistryImpl implements ExtDeviceTypeRegistry
{
    public void addExtDeviceType(
        final ExtDeviceType extDeviceType,
        final Collection<ExtDeviceConfigOption> configOptions)
    {
        // Options are recorded before the type itself is added.
        ExtDeviceConfigOptionRegistry.addDeviceTypeConfigOptions(extDeviceType.getType(), configOptions);
        ExtDeviceTypes.addExtDeviceType(extDeviceType);
    }

    public ExtDeviceType getExtDeviceType(String type)
    {
        return ExtDeviceTypes.getType(type);
    }
}
