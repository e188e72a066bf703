// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type SHOWSCREENTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class SHOWSCREENTYPE
{
    private String appScreen;
    private jp.sc.schemas.mfp.osa_1_1.SCREENINFOTYPE defaultScreen;
    private jp.sc.schemas.mfp.osa_1_1.EMFPSHOWSCREENTYPE mfpScreen;

    public SHOWSCREENTYPE()
    {
    }

    public void setAppScreen(String value)
    {
        this.appScreen = value;
    }

    public void setDefaultScreen(jp.sc.schemas.mfp.osa_1_1.SCREENINFOTYPE value)
    {
        this.defaultScreen = value;
    }

    public void setMfpScreen(jp.sc.schemas.mfp.osa_1_1.EMFPSHOWSCREENTYPE value)
    {
        this.mfpScreen = value;
    }
}
