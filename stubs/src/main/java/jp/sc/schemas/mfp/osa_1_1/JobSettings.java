// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JobSettings, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JobSettings
{
    private jp.sc.schemas.mfp.osa_1_1.JobMode jobMode;

    public JobSettings()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.JobMode getJobMode()
    {
        return jobMode;
    }
}
