// Stand-in for the device platform's jp.co.velralio.dsdk.panel.AbstractLabel, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class AbstractLabel extends Component {
    public void setBounds(int p0, int p1, int p2, int p3) {}
}
