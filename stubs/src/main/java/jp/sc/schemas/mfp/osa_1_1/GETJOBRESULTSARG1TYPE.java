// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GETJOBRESULTSARG1TYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GETJOBRESULTSARG1TYPE
{
    private jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE jobId;

    public GETJOBRESULTSARG1TYPE()
    {
    }

    public void setJobId(jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE value)
    {
        this.jobId = value;
    }
}
