// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetJobSettableElements, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetJobSettableElements
{
    private jp.sc.schemas.mfp.osa_1_1.ARGSETTABLETYPE arg;
    private String generic;

    public GetJobSettableElements()
    {
    }

    public void setArg(jp.sc.schemas.mfp.osa_1_1.ARGSETTABLETYPE value)
    {
        this.arg = value;
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }
}
