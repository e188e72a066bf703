// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ACCESSPOINTTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ACCESSPOINTTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.EADDRESSPOINTTYPE uRLType;
    private String value;

    public ACCESSPOINTTYPE()
    {
    }

    public void setURLType(jp.sc.schemas.mfp.osa_1_1.EADDRESSPOINTTYPE value)
    {
        this.uRLType = value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
