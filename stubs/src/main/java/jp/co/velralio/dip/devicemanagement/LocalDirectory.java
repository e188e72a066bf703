// Stand-in for the device platform's jp.co.velralio.dip.devicemanagement.LocalDirectory, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dip.devicemanagement;

import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;

/** The device's address book, kept in memory. */
public class LocalDirectory {
    private final List<UserEntry> users = new ArrayList<>();
    private int nextIndex = 1;

    public synchronized void open(PasswordAuthentication auth, int timeoutSeconds, OpenMode mode)
            throws DeviceManagementException {
    }

    public synchronized void close() throws DeviceManagementException {
    }

    public synchronized UserEntry[] getUsersByName(String name) throws DeviceManagementException {
        List<UserEntry> found = new ArrayList<>();
        for (UserEntry u : users) {
            if (name.equals(u.getName())) {
                found.add(u);
            }
        }
        return found.toArray(new UserEntry[0]);
    }

    public synchronized UserEntry addUser(UserEntry user) throws DeviceManagementException {
        user.setIndex(nextIndex++);
        users.add(user);
        return user;
    }

    public synchronized void deleteUser(UserEntry user) throws DeviceManagementException {
        users.remove(user);
    }
}
