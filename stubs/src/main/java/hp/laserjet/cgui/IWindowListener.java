// Stand-in for the device platform's hp.laserjet.cgui.IWindowListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public interface IWindowListener {
    void onEnter(WindowNode source);

    void onExit(WindowNode source);
}
