// Stand-in for the device platform's jp.co.velralio.dsdk.panel.event.ActionEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel.event;

public class ActionEvent {
    public ActionEvent(java.lang.Object p0) {}
}
