// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type MfpJobId, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class MfpJobId
{
    private jp.sc.schemas.mfp.osa_1_1.JobId jobId;

    public MfpJobId()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.JobId getJobId()
    {
        return jobId;
    }
}
