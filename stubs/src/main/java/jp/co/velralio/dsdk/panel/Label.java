// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Label, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Label extends AbstractLabel {
    public Label(java.lang.String p0) {}
    public Font getFont() { return null; }
    public int getHeight() { return 0; }
    public String getText() { return null; }
    public int getX() { return 0; }
    public boolean isVisible() { return false; }
    public void repaint() {}
    public void setAttributeColor(jp.co.velralio.dsdk.panel.AttributeColor p0) {}
    public void setBounds(int p0, int p1, int p2, int p3) {}
    public void setFont(jp.co.velralio.dsdk.panel.Font p0) {}
    public void setHorizontalAlignment(jp.co.velralio.dsdk.panel.HorizontalAlignment p0) {}
    public void setText(Object p0) {}
    public void setText(java.lang.String p0) {}
    public void setVisible(boolean p0) {}
}
