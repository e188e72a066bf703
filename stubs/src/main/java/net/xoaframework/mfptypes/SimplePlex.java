// Stand-in for the device platform's net.xoaframework.mfptypes.SimplePlex, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes;

public class SimplePlex {
    public static final SimplePlex SP_SIMPLEX = new SimplePlex("SP_SIMPLEX");
    public static final SimplePlex SP_DUPLEX = new SimplePlex("SP_DUPLEX");

    private final String name;

    private SimplePlex(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
