// Stand-in for the device platform's hp.laserjet.cgui.Color, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class Color {
    public static final Color Black = new Color(0, 0, 0);
    public static final Color White = new Color(255, 255, 255);
    public static final Color LightGray = new Color(192, 192, 192);

    private final int red;
    private final int green;
    private final int blue;

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
