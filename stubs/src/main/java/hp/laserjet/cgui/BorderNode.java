// Stand-in for the device platform's hp.laserjet.cgui.BorderNode, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package hp.laserjet.cgui;

public class BorderNode extends BaseNode {
    private Color borderColor;
    private Color fillColor;
    private BorderType borderType;
    private int edgeThickness;

    public BorderNode(String name, int id) {
        super(name, id);
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setBorderType(BorderType borderType) {
        this.borderType = borderType;
    }

    public void setEdgeThickness(int edgeThickness) {
        this.edgeThickness = edgeThickness;
    }
}
