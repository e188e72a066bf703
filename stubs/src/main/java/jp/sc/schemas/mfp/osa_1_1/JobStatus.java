// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JobStatus, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JobStatus
{
    private Object details;
    private jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE status;

    public JobStatus()
    {
    }

    public Object getDetails()
    {
        return details;
    }

    public jp.sc.schemas.mfp.osa_1_1.EJOBSTATUSTYPE getStatus()
    {
        return status;
    }
}
