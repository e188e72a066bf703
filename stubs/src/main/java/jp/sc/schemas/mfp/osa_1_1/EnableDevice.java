// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EnableDevice, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class EnableDevice
{
    private String generic;
    private jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE xmlDocAcl;
    private jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE xmlDocLimits;

    public EnableDevice()
    {
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }

    public void setXmlDocAcl(jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE value)
    {
        this.xmlDocAcl = value;
    }

    public void setXmlDocLimits(jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE value)
    {
        this.xmlDocLimits = value;
    }
}
