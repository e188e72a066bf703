// Stand-in for the device platform's jp.co.velralio.dsdk.auth.external.ColorModeName, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package jp.co.velralio.dsdk.auth.external;

public class ColorModeName {
    public static final ColorModeName CHARGE_BLACK = new ColorModeName();
    public static final ColorModeName CHARGE_FULL_COLOR = new ColorModeName();
    public static final ColorModeName CHARGE_MONO_COLOR = new ColorModeName();
    public static final ColorModeName CHARGE_TWIN_COLOR = new ColorModeName();
}
