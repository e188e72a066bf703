// Stand-in for the device platform's net.xoaframework.dci.lifecycle.LifecycleState, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.lifecycle;

public class LifecycleState {
    public static final LifecycleState LS_CREATED = new LifecycleState("LS_CREATED");

    private final String name;

    private LifecycleState(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
