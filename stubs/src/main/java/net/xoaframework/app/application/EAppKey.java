// Stand-in for the device platform's net.xoaframework.app.application.EAppKey, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.app.application;

public class EAppKey {
    public static final EAppKey NAME = new EAppKey("NAME");

    private final String name;

    private EAppKey(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
