// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetJobResults, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetJobResults
{
    private jp.sc.schemas.mfp.osa_1_1.GETJOBRESULTSARG1TYPE arg;
    private String generic;

    public GetJobResults()
    {
    }

    public void setArg(jp.sc.schemas.mfp.osa_1_1.GETJOBRESULTSARG1TYPE value)
    {
        this.arg = value;
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }
}
