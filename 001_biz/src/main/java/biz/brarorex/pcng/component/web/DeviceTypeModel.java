/*
 * Builds the drop-down choices of device types for a web form. The registered types are filtered
 * and turned into label-to-type pairs, then handed to a selection model whose first option is
 * blank.
 */
package biz.brarorex.pcng.component.web;

import biz.brarorex.pcng.ext.device.ExtDeviceTypes;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.papercut.server.lang.ext.device.ExtDeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.springframework.stereotype.Component;

@Component
public class DeviceTypeModel {

    public IPropertySelectionModel getDeviceTypeModel(final boolean isEndOfLifeDevicesAllowed) {
        // End-of-life types are kept only when the caller allows them, and types not flagged for
        // the device creation screen are always dropped.
        final List<ExtDeviceType> deviceTypes = ExtDeviceTypes.getTypes()
                .stream()
                .filter(type -> isEndOfLifeDevicesAllowed || !type.isEndOfLife())
                .filter(type -> type.getDeviceCreationOptions().displayOnDeviceCreateScreen())
                .sorted((o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()))
                .collect(Collectors.toList());
        return createDeviceTypeModel(deviceTypes);
    }

    private IPropertySelectionModel createDeviceTypeModel(final List<ExtDeviceType> deviceTypes) {
        // Labels become TreeMap keys, so options follow the map's case-sensitive label order,
        // which puts the blank label first. If two types share a label, the later one in the
        // sorted stream wins: two types both shown as "X" keep only the second type's value.
        final Map<String, String> deviceTypeMap = deviceTypes
                .stream()
                .collect(Collectors.toMap(extDeviceType -> extDeviceType.isEndOfLife() ?
                                extDeviceType.getDisplayName() + " - (EOL)" : extDeviceType.getDisplayName(),
                        ExtDeviceType::getType, (v1, v2) -> v2, TreeMap::new));
        //add an empty string value to allow not selecting any options
        deviceTypeMap.put("","");
        //keys of the map become the labels for each select option and the values are the underlying value of each option
        return new ValueAndLabelSelectionModel(new ArrayList(deviceTypeMap.values()), new ArrayList(deviceTypeMap.keySet()));
    }
}
