// Stand-in for the device platform's net.xoaframework.app.application.configuration.AppConfiguration, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.app.application.configuration;

import java.util.HashMap;
import java.util.Map;

public class AppConfiguration {
    private final Descriptor descriptor;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public AppConfiguration(String name) {
        descriptor = new Descriptor(name);
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public static class Descriptor {
        public final String name;

        public Descriptor(String name) {
            this.name = name;
        }
    }
}
