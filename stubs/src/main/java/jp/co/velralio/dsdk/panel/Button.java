// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Button, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Button extends Component {
    public Button(java.lang.String p0) {}
    public Button(java.lang.String p0, jp.co.velralio.dsdk.panel.ImageIcon p1) {}
    public Font getFont() { return null; }
    public int getHeight() { return 0; }
    public ImageIcon getIcon() { return null; }
    public String getLabel() { return null; }
    public Button.Shape getShape() { return null; }
    public int getWidth() { return 0; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public boolean isEnabled() { return false; }
    public boolean isVisible() { return false; }
    public void removeActionListener(jp.co.velralio.dsdk.panel.event.ActionListener p0) {}
    public void repaint() {}
    public void setAttributeColor(jp.co.velralio.dsdk.panel.AttributeColor p0) {}
    public void setEnabled(boolean p0) {}
    public void setFont(jp.co.velralio.dsdk.panel.Font p0) {}
    public void setHorizontalAlignment(jp.co.velralio.dsdk.panel.HorizontalAlignment p0) {}
    public void setIcon(jp.co.velralio.dsdk.panel.ImageIcon p0) {}
    public void setShape(jp.co.velralio.dsdk.panel.Button.Shape p0) {}
    public void setVisible(boolean p0) {}
    public void setWink(boolean p0) {}

    public static class Shape {
        public static final Shape BGW = new Shape();
        public static final Shape NONE = new Shape();
        public static final Shape COL_XB_C_01B = new Shape();
        public static final Shape COL_XB_C_02B = new Shape();
        public static final Shape COL_XB_C_04B = new Shape();
        public static final Shape COL_XB_C_03B = new Shape();
        public static final Shape NOCNR2 = new Shape();
        public static final Shape COL_XS_N_02B = new Shape();
    }
    public void setLabel(java.lang.String p0) {}
    public void setSize(int p0, int p1) {}
    public void addActionListener(jp.co.velralio.dsdk.panel.event.ActionListener p0) {}
}
