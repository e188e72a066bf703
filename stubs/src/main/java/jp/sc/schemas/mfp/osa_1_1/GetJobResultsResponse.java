// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type GetJobResultsResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class GetJobResultsResponse
{
    private jp.sc.schemas.mfp.osa_1_1.ExecutedJobs executedJobs;

    public GetJobResultsResponse()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.ExecutedJobs getExecutedJobs()
    {
        return executedJobs;
    }
}
