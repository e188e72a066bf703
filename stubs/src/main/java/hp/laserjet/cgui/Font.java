// Stand-in for the device platform's hp.laserjet.cgui.Font, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class Font {
    private final String name;
    private final int size;
    private final boolean bold;
    private final Color color;

    public Font(String name, int size, boolean bold, Color color) {
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.color = color;
    }
}
