// Stand-in for the device platform's jp.co.velralio.dsdk.panel.LabelArea, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class LabelArea extends AbstractLabel {
    public LabelArea(java.lang.String[] p0) {}
    public LabelArea() {}
    public void addText(java.lang.String p0) {}
    public int getHeight() { return 0; }
    public int getRows() { return 0; }
    public String getText(int p0) { return null; }
    public int getWidth() { return 0; }
    public int getY() { return 0; }
    public void removeText(int p0) {}
    public void repaint() {}
    public void setAttributeColor(jp.co.velralio.dsdk.panel.AttributeColor p0) {}
    public void setBounds(int p0, int p1, int p2, int p3) {}
    public void setFont(jp.co.velralio.dsdk.panel.Font p0) {}
    public void setHorizontalAlignment(jp.co.velralio.dsdk.panel.HorizontalAlignment p0) {}
    public void setVerticalAlignment(jp.co.velralio.dsdk.panel.VerticalAlignment p0) {}
    public void setVisible(boolean p0) {}
}
