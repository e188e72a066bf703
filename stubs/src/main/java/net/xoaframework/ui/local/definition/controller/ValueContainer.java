// Stand-in for the device platform's net.xoaframework.ui.local.definition.controller.ValueContainer, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.definition.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a panel page or command shares with the pages after it.
 */
public class ValueContainer {
    private final Map<String, String> values = new HashMap<String, String>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public Map<String, String> getValueMap() {
        return values;
    }
}
