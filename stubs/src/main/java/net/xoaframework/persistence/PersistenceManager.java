// Stand-in for the device platform's net.xoaframework.persistence.PersistenceManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.persistence;

public class PersistenceManager {
    public Object getPrivateStorage(net.xoaframework.ce.jiow.SecurePartitions p0) { return null; }
}
