// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Container, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Container extends Component {
    public void add(jp.co.velralio.dsdk.panel.Component p0) {}
    public void remove(jp.co.velralio.dsdk.panel.Window p0) {}
    public Component[] getComponents() { return new Component[0]; }
    public void removeAll() {}
}
