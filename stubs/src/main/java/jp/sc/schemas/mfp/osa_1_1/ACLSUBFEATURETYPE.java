// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ACLSUBFEATURETYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ACLSUBFEATURETYPE implements java.io.Serializable
{
    private boolean allow;
    private jp.sc.schemas.mfp.osa_1_1.Details details;
    private java.lang.String sysName;

    public ACLSUBFEATURETYPE()
    {
    }

    public boolean isAllow()
    {
        return allow;
    }

    public void setAllow(boolean value)
    {
        this.allow = value;
    }

    public jp.sc.schemas.mfp.osa_1_1.Details getDetails()
    {
        return details;
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }
}
