// Stand-in for the device platform's net.xoaframework.mfptypes.SimplePlex, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.mfptypes;

public class SimplePlex {
    public static final SimplePlex SP_DUPLEX = new SimplePlex();
}
