// Stand-in for the device platform's net.xoaframework.ce.jiow.SecurePartitions, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.ce.jiow;

public class SecurePartitions {
    public static final SecurePartitions HDD_SYS = new SecurePartitions("HDD_SYS");

    private final String name;

    private SecurePartitions(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
