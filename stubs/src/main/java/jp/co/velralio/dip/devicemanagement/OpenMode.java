// Stand-in for the device platform's jp.co.velralio.dip.devicemanagement.OpenMode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dip.devicemanagement;

/** How the local directory is opened: shared for reading, exclusive for changes. */
public class OpenMode {
    public static final OpenMode SHARED_LOCK = new OpenMode();
    public static final OpenMode EXCLUSIVE_LOCK = new OpenMode();

    private OpenMode() {
    }
}
