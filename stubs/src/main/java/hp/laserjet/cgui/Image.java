// Stand-in for the device platform's hp.laserjet.cgui.Image, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }
}
