/*
 * Builds a Tapestry selection model of the device types marked for the device creation screen,
 * with each type's id as the value and its display name as the label. getDeviceTypeModel filters
 * and sorts the registered types, then createDeviceTypeModel turns them into the model with a
 * blank first choice.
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

    public IPropertySelectionModel getDeviceTypeModel() {
        List<ExtDeviceType> deviceTypes = ExtDeviceTypes
            .getTypes()
            .stream()
            .filter(type -> type.getDeviceCreationOptions().displayOnDeviceCreateScreen())
            .sorted((o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()))
            .collect(Collectors.toList());

        return createDeviceTypeModel(deviceTypes);
    }

    private IPropertySelectionModel createDeviceTypeModel(List<ExtDeviceType> deviceTypes) {
        // Keying a TreeMap by display name keeps only the last type for a repeated name and orders
        // entries by case-sensitive String order. The blank key added below sorts ahead of every
        // other name, so it becomes the first choice.
        Map<String, String> deviceTypeMap = deviceTypes
            .stream()
            .collect(
                Collectors.toMap(
                    ExtDeviceType::getDisplayName,
                    ExtDeviceType::getType,
                    (v1, v2) -> v2,
                    TreeMap::new
                )
            );

        // Add an empty entry to the selection
        deviceTypeMap.put("", "");

        return new ValueAndLabelSelectionModel(
            new ArrayList<>(deviceTypeMap.values()),
            new ArrayList<>(deviceTypeMap.keySet())
        );
    }
}
