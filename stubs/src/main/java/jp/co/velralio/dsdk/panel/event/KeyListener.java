// Stand-in for the device platform's jp.co.velralio.dsdk.panel.event.KeyListener, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel.event;

public interface KeyListener {
}
