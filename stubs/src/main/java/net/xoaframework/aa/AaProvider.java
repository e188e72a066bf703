// Stand-in for the device platform's net.xoaframework.aa.AaProvider, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.aa;

public interface AaProvider {
    String getName();
}
