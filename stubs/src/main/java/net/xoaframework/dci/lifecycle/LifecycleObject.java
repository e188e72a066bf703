// Stand-in for the device platform's net.xoaframework.dci.lifecycle.LifecycleObject, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.lifecycle;

import net.xoaframework.types.InterfaceBase;

public interface LifecycleObject extends InterfaceBase {
    LifecycleState lifecycleState();
}
