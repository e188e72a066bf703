// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type SCREENINFOTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class SCREENINFOTYPE
{
    private String appAddress;
    private String mainMode;
    private String subMode;

    public SCREENINFOTYPE()
    {
    }

    public String getAppAddress()
    {
        return appAddress;
    }

    public String getMainMode()
    {
        return mainMode;
    }

    public void setMainMode(String value)
    {
        this.mainMode = value;
    }

    public String getSubMode()
    {
        return subMode;
    }

    public void setSubMode(String value)
    {
        this.subMode = value;
    }
}
