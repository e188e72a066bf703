/*
 * Read-only view of one scan setting as built by ScanAction.getScanSetting: a key, a label, an
 * edit flag, the selected option key, and a copied list of option maps that hold "label" and
 * "value" entries. Option keys are list positions written as strings, so index 0 is key "0".
 * getOptions, getOptionKey and getOption all rely on that. getDisplayableOptions maps keys to
 * labels for display, getOptionKey turns a value back into its key, and the selected-option
 * getters find the option by index.
 */
package biz.brarorex.extdevice.client.scan;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScanActionSetting {
    private static final Logger logger = Logger.getLogger(
        ScanActionSetting.class);

    private static final String OPTION_LABEL_KEY = "label";

    private static final String OPTION_VALUE_KEY = "value";

    private final String key;

    private final String label;

    private final boolean editable;

    private final String selectedOptionKey;

    private final List options;

    public ScanActionSetting(String key, String label, boolean editable,
            String selectedOptionKey, List options) {
        this.key = key;
        this.label = label;
        this.editable = editable;
        this.selectedOptionKey = selectedOptionKey;
        // The list is copied, so later changes to the caller's list do not reach this setting,
        // though the option maps themselves are shared. A null list throws here.
        this.options = new ArrayList(options);
    }

    public String getLabel() {
        return label;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getSelectedOptionKey() {
        return selectedOptionKey;
    }

    public Map getDisplayableOptions() {
        return getOptions(true);
    }

    /**
     * Returns the first index whose value matches. StringUtils.equals treats two nulls as equal,
     * so a null argument matches an option that has no value.
     */
    public String getOptionKey(String optionValue) {
        Map options = getOptions(false);
        Iterator it = options.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            if (StringUtils.equals(optionValue, (String)entry.getValue())) {
                return (String) entry.getKey();
            }
        }
        logger.error("No option key found for value: " + optionValue);
        return null;
    }

    /**
     * LinkedHashMap keeps index order. Each element must be a Hashtable or the cast fails.
     */
    private Map getOptions(boolean useDisplayableValues) {
        Map map = new LinkedHashMap();
        for (int i = 0; i < options.size(); i++) {
            Hashtable option = (Hashtable) options.get(i);
            String key = Integer.toString(i);
            String value = (String) option.get(
                useDisplayableValues ? OPTION_LABEL_KEY : OPTION_VALUE_KEY);
            map.put(key, value);
        }
        return map;
    }

    public String getKey() {
        return key;
    }

    public String getSelectedOptionLabel() {
        Hashtable option = getOption(selectedOptionKey);
        return (String) option.get(OPTION_LABEL_KEY);
    }

    public String getSelectedOptionValue() {
        Hashtable option = getOption(selectedOptionKey);
        return (String) option.get(OPTION_VALUE_KEY);
    }

    /**
     * Returns a copy of the option at that index, or an empty map when the key is blank, not a
     * number, or past the last index, so callers get null instead of an exception. With three
     * options, "2" is found, while "3" is logged and gives an empty map.
     */
    private Hashtable getOption(String optionKey) {
        Hashtable option = new Hashtable();
        if (StringUtils.isBlank(optionKey)) {
            logger.error("Unable to find option for blank key");
            return option;
        }

        int optionIndex;
        try {
            optionIndex = Integer.parseInt(optionKey);
        } catch (NumberFormatException e) {
            logger.error("Invalid option key: " + optionKey);
            return option;
        }

        if (optionIndex > options.size() - 1) {
            logger.error("No option found for index: " + optionIndex);
            return option;
        }
        option.putAll((Hashtable)options.get(optionIndex));
        return option;
    }
}
