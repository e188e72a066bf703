// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type LIMITTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class LIMITTYPE implements java.io.Serializable
{
    private java.lang.String sysName;
    private java.math.BigInteger value;

    public LIMITTYPE()
    {
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }

    public void setSysName(java.lang.String value)
    {
        this.sysName = value;
    }

    public java.math.BigInteger getValue()
    {
        return value;
    }

    public void setValue(java.math.BigInteger value)
    {
        this.value = value;
    }
}
