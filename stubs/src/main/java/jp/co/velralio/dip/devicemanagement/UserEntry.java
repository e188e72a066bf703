// Stand-in for the device platform's jp.co.velralio.dip.devicemanagement.UserEntry, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dip.devicemanagement;

/** One entry of the device's address book. */
public class UserEntry {
    private int index;
    private String name;
    private String mailAddress;
    private boolean destination;
    private String keyDisplayName;

    public int getIndex() { return index; }

    void setIndex(int index) { this.index = index; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getMailAddress() { return mailAddress; }

    public void setMailAddress(String mailAddress) { this.mailAddress = mailAddress; }

    public void setDestination(boolean destination) { this.destination = destination; }

    public void setKeyDisplayName(String keyDisplayName) { this.keyDisplayName = keyDisplayName; }
}
