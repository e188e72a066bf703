// Stand-in for the device platform's jp.co.velralio.dsdk.panel.AbstractLabel, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class AbstractLabel extends Component {
    private Font font = Font.F16;

    public Font getFont() { return font; }
    public void setFont(jp.co.velralio.dsdk.panel.Font p0) { font = p0; }
    public void setAttributeColor(jp.co.velralio.dsdk.panel.AttributeColor p0) {}
    public void setHorizontalAlignment(jp.co.velralio.dsdk.panel.HorizontalAlignment p0) {}
}
