// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Color, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Color {
    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color RED = new Color(255, 0, 0);
    public static final Color LIGHT_GRAY = new Color(192, 192, 192);

    private final int red;
    private final int green;
    private final int blue;

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /** Reads a colour written as a number, e.g. "#FF0000" or "0xFF0000". */
    public static Color decode(java.lang.String nm) {
        int rgb = Integer.decode(nm).intValue();
        return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public int getBlue() { return blue; }
    public int getGreen() { return green; }
    public int getRed() { return red; }
}
