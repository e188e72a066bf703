// Stand-in for the device platform's jp.co.velralio.dsdk.panel.ImageIcon, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class ImageIcon {
    public ImageIcon(java.net.URL p0) {}
    public int getHeight() { return 0; }
    public int getWidth() { return 0; }
    public int getX() { return 0; }
    public void paintIcon(jp.co.velralio.dsdk.panel.Component p0, int p1, int p2, int p3, int p4, jp.co.velralio.dsdk.panel.ImageAttribute p5) {}
    public void paintIcon(jp.co.velralio.dsdk.panel.Window p0, int p1, int p2) {}
    public void setX(int p0) {}
    public void setY(int p0) {}
}
