// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Color, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Color {
    public static final Color WHITE = new Color();
    public static final Color BLACK = new Color();
    public static final Color RED = new Color();
    public static final Color LIGHT_GRAY = new Color();
    public Color(int p0, int p1, int p2) {}
    public Color() {}
    public static void decode(java.lang.String p0) {}
    public int getBlue() { return 0; }
    public int getGreen() { return 0; }
    public int getRed() { return 0; }
}
