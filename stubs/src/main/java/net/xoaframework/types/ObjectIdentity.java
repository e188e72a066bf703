// Stand-in for the device platform's net.xoaframework.types.ObjectIdentity, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

public class ObjectIdentity {
    public void activate(biz.brarorex.samsung.BaseComponent p0) {}
    public static void createNewObjectIdentity() {}
}
