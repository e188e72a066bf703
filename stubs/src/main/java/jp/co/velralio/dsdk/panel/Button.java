// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Button, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;

/** A push button with a label and an optional icon; press() is what a touch on it does. */
public class Button extends Component {
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();
    private String label;
    private ImageIcon icon;
    private Font font = Font.F16;
    private Button.Shape shape = Shape.NONE;

    public Button(java.lang.String p0) { label = p0; }
    public Button(java.lang.String p0, jp.co.velralio.dsdk.panel.ImageIcon p1) { label = p0; icon = p1; }
    public Font getFont() { return font; }
    public ImageIcon getIcon() { return icon; }
    public String getLabel() { return label; }
    public Button.Shape getShape() { return shape; }
    public void removeActionListener(jp.co.velralio.dsdk.panel.event.ActionListener p0) { listeners.remove(p0); }
    public void setAttributeColor(jp.co.velralio.dsdk.panel.AttributeColor p0) {}
    public void setFont(jp.co.velralio.dsdk.panel.Font p0) { font = p0; }
    public void setHorizontalAlignment(jp.co.velralio.dsdk.panel.HorizontalAlignment p0) {}
    public void setIcon(jp.co.velralio.dsdk.panel.ImageIcon p0) { icon = p0; }
    public void setShape(jp.co.velralio.dsdk.panel.Button.Shape p0) { shape = p0; }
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
    public void setLabel(java.lang.String p0) { label = p0; }
    public void addActionListener(jp.co.velralio.dsdk.panel.event.ActionListener p0) { listeners.add(p0); }

    /** A touch on the button: its listeners get an action event, if it is enabled and shown. */
    public void press() {
        if (isEnabled() && isVisible()) {
            for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
                l.actionPerformed(new ActionEvent(this));
            }
        }
    }
}
