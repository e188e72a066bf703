// Stand-in for the device platform's jp.co.velralio.dsdk.panel.Pattern, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.panel;

public class Pattern {
    public static final Pattern Type = new Pattern();
    public static final Pattern ALL1 = new Pattern();
    public Pattern(int p0, int p1, int p2, int p3, jp.co.velralio.dsdk.panel.Pattern p4) {}
    public Pattern() {}
    public void setAttributeColor(jp.co.velralio.dsdk.panel.AttributeColor p0) {}
}
