// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EMFPSHOWSCREENTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public enum EMFPSHOWSCREENTYPE
{
    TOP_LEVEL_SCREEN,
    LOGIN_SCREEN;

    public String value()
    {
        return name();
    }

    public static EMFPSHOWSCREENTYPE fromValue(String v)
    {
        return valueOf(v);
    }
}
