// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetJobStatusResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetJobStatusResponse
{
    private jp.sc.schemas.mfp.osa_1_1.JobStatus jobStatus;

    public GetJobStatusResponse()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.JobStatus getJobStatus()
    {
        return jobStatus;
    }
}
