// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ExecutedJobs, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ExecutedJobs
{
    private java.util.List<Object> jobResults = new java.util.ArrayList<>();

    public ExecutedJobs()
    {
    }

    public java.util.List<Object> getJobResults()
    {
        return jobResults;
    }
}
