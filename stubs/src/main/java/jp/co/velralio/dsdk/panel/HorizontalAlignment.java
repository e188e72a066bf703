// Stand-in for the device platform's jp.co.velralio.dsdk.panel.HorizontalAlignment, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class HorizontalAlignment {
    public static final HorizontalAlignment CENTER = new HorizontalAlignment();
    public static final HorizontalAlignment LEFT = new HorizontalAlignment();
}
