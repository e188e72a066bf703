// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JOBRESULTSPRINTTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JOBRESULTSPRINTTYPE extends jp.sc.schemas.mfp.osa_1_1.JOBRESULTSABSTRACTTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.JobMode jobMode;
    private jp.sc.schemas.mfp.osa_1_1.JobStatus jobStatus;
    private jp.sc.schemas.mfp.osa_1_1.MfpJobId mfpJobId;
    private jp.sc.schemas.mfp.osa_1_1.Properties properties;
    private jp.sc.schemas.mfp.osa_1_1.Resources resources;

    public JOBRESULTSPRINTTYPE()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.JobMode getJobMode()
    {
        return jobMode;
    }

    public jp.sc.schemas.mfp.osa_1_1.JobStatus getJobStatus()
    {
        return jobStatus;
    }

    public jp.sc.schemas.mfp.osa_1_1.MfpJobId getMfpJobId()
    {
        return mfpJobId;
    }

    public jp.sc.schemas.mfp.osa_1_1.Properties getProperties()
    {
        return properties;
    }

    public jp.sc.schemas.mfp.osa_1_1.Resources getResources()
    {
        return resources;
    }
}
