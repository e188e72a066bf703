package com.papercut.server.lang.scan;

import java.io.Serializable;

/**
 * A scan action as listed on a device: id, label, type name and whether the user may use it.
 */
public class BasicScanAction implements Serializable {

    private final long id;
    private final boolean enabled;
    private final String label;
    private final String type;

    public BasicScanAction(long id, boolean enabled, String label, String type) {
        this.id = id;
        this.enabled = enabled;
        this.label = label;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @return the name of the scan action type
     */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", label=" + label + ", type=" + type + ", enabled="
                + enabled + "]";
    }
}
