// Stand-in for the device platform's jp.co.velralio.dsdk.panel.event.ActionListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel.event;

public interface ActionListener {
    void actionPerformed(jp.co.velralio.dsdk.panel.event.ActionEvent p0);
}
