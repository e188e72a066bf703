// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Font, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Font {
    public static final Font F16 = new Font();
    public static final Font F12 = new Font();
}
