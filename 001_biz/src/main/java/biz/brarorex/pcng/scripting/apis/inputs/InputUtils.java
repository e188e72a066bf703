package biz.brarorex.pcng.scripting.apis.inputs;

import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.Formatter;

public class InputUtils {

    final CreditUtilities _creditUtilities;
    final ConfigManager _configManager;

    public InputUtils(final CreditUtilities creditUtilities, final ConfigManager configManager) {

        _creditUtilities = creditUtilities;
        _configManager = configManager;
    }

    public String formatBalance(double balance) {
        return _creditUtilities.formatBalance(balance, null);
    }

    public String formatCost(double cost) {
        return _creditUtilities.formatCost(cost, null);
    }

    public String formatNumber(Number number, int decimals) {
        return Formatter.formatNumber(number.doubleValue(), decimals, null);
    }

    /**
     * @return YYYY-MM-DD
     */
    public String getDate() {
        return ScriptUtils.getServerDateString();
    }

    /**
     * Returns the value of the custom property or null (which will be null in JavaScript)
     * @param propName The custom property name
     * @return The value of the custom property or null if it is not found
     */
    public String getProperty(String propName) {

        return _configManager.getLongString("script.user-defined." + propName, null);
    }

    /**
     * Returns the value of a custom number property
     * @param propName The custom property name
     * @return The value of the custom property as a Double or null if it does not exist
     */
    public Double getNumberProperty(String propName) {

        String fullKey = "script.user-defined." + propName;
        if (_configManager.propertyExists(fullKey)) {

            return _configManager.getDouble(fullKey, 0.0);
        }
        return null;
    }


    public String toString() {
        return "InputUtils";
    }


}
