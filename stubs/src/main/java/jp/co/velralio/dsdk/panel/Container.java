// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Container, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

import java.util.ArrayList;
import java.util.List;

/** A component holding child components. */
public class Container extends Component {
    private final List<Component> children = new ArrayList<Component>();

    public void add(jp.co.velralio.dsdk.panel.Component p0) { children.add(p0); p0.parent = this; }
    public void remove(jp.co.velralio.dsdk.panel.Window p0) { children.remove(p0); }
    public Component[] getComponents() { return children.toArray(new Component[0]); }
    public void removeAll() { children.clear(); }
}
