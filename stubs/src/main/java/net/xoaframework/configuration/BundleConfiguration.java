// Stand-in for the device platform's net.xoaframework.configuration.BundleConfiguration, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.configuration;

import java.util.HashMap;
import java.util.Map;

public class BundleConfiguration {
    private final Map<String, String> values = new HashMap<String, String>();

    public Map<String, String> getAll() {
        return new HashMap<String, String>(values);
    }

    public void putAll(Map<String, String> settings) {
        values.putAll(settings);
    }
}
