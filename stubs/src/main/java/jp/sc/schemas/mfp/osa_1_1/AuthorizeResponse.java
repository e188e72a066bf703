// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type AuthorizeResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class AuthorizeResponse
{
    private String generic;
    private jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE xmlDocLimits;

    public AuthorizeResponse()
    {
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }

    public jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE getXmlDocLimits()
    {
        return xmlDocLimits;
    }

    public void setXmlDocLimits(jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE value)
    {
        this.xmlDocLimits = value;
    }
}
