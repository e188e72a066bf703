// Stand-in for the device platform's hp.laserjet.cgui.IDataListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public interface IDataListener {
    void onValueUpdated(BaseNode source);

    void onCommit(BaseNode source);
}
