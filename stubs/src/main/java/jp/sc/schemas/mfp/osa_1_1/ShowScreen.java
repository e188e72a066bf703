// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ShowScreen, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ShowScreen
{
    private String generic;
    private jp.sc.schemas.mfp.osa_1_1.SHOWSCREENTYPE screenAddr;
    private String uISessionId;

    public ShowScreen()
    {
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }

    public void setScreenAddr(jp.sc.schemas.mfp.osa_1_1.SHOWSCREENTYPE value)
    {
        this.screenAddr = value;
    }

    public void setUISessionId(String value)
    {
        this.uISessionId = value;
    }
}
