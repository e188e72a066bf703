// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetJobSettableElementsResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetJobSettableElementsResponse
{
    private jp.sc.schemas.mfp.osa_1_1.XMLDOCDSCTYPE xmlDocOut;

    public GetJobSettableElementsResponse()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.XMLDOCDSCTYPE getXmlDocOut()
    {
        return xmlDocOut;
    }
}
