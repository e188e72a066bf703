// Stand-in for the device platform's jp.co.velralio.dsdk.panel.AttributeColor, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class AttributeColor {
    public static final AttributeColor Attribute = new AttributeColor();
    public static final AttributeColor FG = new AttributeColor();
    public static final AttributeColor BG = new AttributeColor();
    public void setColor(jp.co.velralio.dsdk.panel.AttributeColor p0, jp.co.velralio.dsdk.panel.Color p1) {}
}
