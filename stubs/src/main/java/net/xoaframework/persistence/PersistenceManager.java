// Stand-in for the device platform's net.xoaframework.persistence.PersistenceManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.persistence;

import java.net.URL;

import net.xoaframework.ce.jiow.SecurePartitions;

public interface PersistenceManager {
    URL getPrivateStorage(SecurePartitions partition);
}
