// Stand-in for the device platform's jp.co.velralio.dsdk.panel.PanelMode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

/** The operation panel's mode and display size, as the platform's system properties give them (WVGA, 800x480, by default). */
public class PanelMode {
    public static int getDisplayHeight() { return Integer.getInteger("dsdk.panel.height", 480); }
    public static int getDisplayWidth() { return Integer.getInteger("dsdk.panel.width", 800); }
    public static String getPanelMode() { return System.getProperty("dsdk.panel.size", "WVGA"); }
}
