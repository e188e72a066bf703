// Stand-in for the device platform's jp.co.velralio.dsdk.panel.PanelMode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class PanelMode {
    public static int getDisplayHeight() { return 0; }
    public static int getDisplayWidth() { return 0; }
    public static String getPanelMode() { return ""; }
}
