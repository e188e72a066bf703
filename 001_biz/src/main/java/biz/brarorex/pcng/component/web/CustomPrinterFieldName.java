package biz.brarorex.pcng.component.web;

import biz.brarorex.pcng.service.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper component used to look up the configured names of the device's custom fields.
 *
 * The name of custom field N is read from the 'printer.custom-field-name.N' config property.
 */
@Component
public class CustomPrinterFieldName {

    /**
     * Config manager, to access the config properties.
     */
    private final ConfigManager configManager;

    /**
     * Constructor
     * @param configManager config manager.
     */
    @Autowired
    public CustomPrinterFieldName(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Retrieve the name for a device custom field.
     * @param fieldNum field number (1 to 6)
     * @return the configured name of the field, or empty text for out of range field numbers.
     */
    public String getCustomPrinterFieldName(final int fieldNum) {
        final String fieldName;
        // Each field number maps to its own fixed property key. A number outside 1 to 6 never
        // reaches the config manager and yields empty text, so a seventh field needs its own case
        // here.
        switch (fieldNum) {
            case 1:
                fieldName = configManager.getString("printer.custom-field-name.1");
                break;
            case 2:
                fieldName = configManager.getString("printer.custom-field-name.2");
                break;
            case 3:
                fieldName = configManager.getString("printer.custom-field-name.3");
                break;
            case 4:
                fieldName = configManager.getString("printer.custom-field-name.4");
                break;
            case 5:
                fieldName = configManager.getString("printer.custom-field-name.5");
                break;
            case 6:
                fieldName = configManager.getString("printer.custom-field-name.6");
                break;
            // Zero, negative and larger numbers all end up here.
            default:
                fieldName = "";
                break;
        }
        return fieldName;

    }
}
