// Stand-in for the device platform's net.xoaframework.ui.local.plugin.LUIStatusType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ui.local.plugin;

public class LUIStatusType {
    public static final LUIStatusType ENABLED = new LUIStatusType("ENABLED");
    public static final LUIStatusType DISABLED = new LUIStatusType("DISABLED");
    public static final LUIStatusType HIDDEN = new LUIStatusType("HIDDEN");

    private final String name;

    private LUIStatusType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
