// Stand-in for the device platform's net.xoaframework.aa.AaLoginUI, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.aa;

public interface AaLoginUI {
    String getName();
}
