// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ACLDETAILTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ACLDETAILTYPE implements java.io.Serializable
{
    private java.lang.String sysName;
    private boolean value;

    public ACLDETAILTYPE()
    {
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
