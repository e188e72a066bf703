// Stand-in for the device platform's jp.co.velralio.dsdk.panel.event.KeyEvent, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel.event;

public class KeyEvent {
    public int getKeyCode() { return 0; }
    public int getKeyPress() { return 0; }
    public int getKeyType() { return 0; }
    public Object getSource() { return null; }
}
