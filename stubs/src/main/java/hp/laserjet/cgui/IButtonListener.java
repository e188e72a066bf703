// Stand-in for the device platform's hp.laserjet.cgui.IButtonListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public interface IButtonListener {
    void onPress(ButtonNode source);
}
