// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Window, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

import java.util.ArrayList;
import java.util.List;

/** A top-level panel window; windows opened over it are its owned windows. */
public class Window extends Container {
    final List<Window> ownedWindows = new ArrayList<Window>();

    public void addKeyListener(Object p0) {}
    public void add(jp.co.velralio.dsdk.panel.Label p0) { add((Component) p0); }
    public void add(jp.co.velralio.dsdk.panel.LabelArea p0) { add((Component) p0); }
    public void dispose() { setVisible(false); }
    public Window[] getOwnedWindows() { return ownedWindows.toArray(new Window[0]); }
}
