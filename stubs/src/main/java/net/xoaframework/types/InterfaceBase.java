// Stand-in for the device platform's net.xoaframework.types.InterfaceBase, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.types;

public interface InterfaceBase {
    ObjectIdentity identity();

    ComponentDef implementation();

    String debugDesc();
}
