// Stand-in for the device platform's jp.co.velralio.dsdk.panel.event.KeyAdapter, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel.event;

public class KeyAdapter extends Object implements KeyListener {
}
