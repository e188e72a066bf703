// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type HelloResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class HelloResponse
{
    private Object generic;
    private jp.sc.schemas.mfp.osa_1_1.MFPEXTENSIONSTYPE setExtensions;

    public HelloResponse()
    {
    }

    public void setGeneric(Object value)
    {
        this.generic = value;
    }

    public void setSetExtensions(jp.sc.schemas.mfp.osa_1_1.MFPEXTENSIONSTYPE value)
    {
        this.setExtensions = value;
    }
}
