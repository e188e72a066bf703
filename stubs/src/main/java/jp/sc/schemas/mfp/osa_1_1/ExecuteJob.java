// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ExecuteJob, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ExecuteJob
{
    private String generic;
    private jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE jobId;

    public ExecuteJob()
    {
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }

    public void setJobId(jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE value)
    {
        this.jobId = value;
    }
}
