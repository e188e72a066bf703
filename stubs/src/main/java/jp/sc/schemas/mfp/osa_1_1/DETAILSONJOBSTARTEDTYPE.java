// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type DETAILSONJOBSTARTEDTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class DETAILSONJOBSTARTEDTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.JobMode jobMode;
    private jp.sc.schemas.mfp.osa_1_1.MfpJobId mfpJobId;

    public DETAILSONJOBSTARTEDTYPE()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.JobMode getJobMode()
    {
        return jobMode;
    }

    public jp.sc.schemas.mfp.osa_1_1.MfpJobId getMfpJobId()
    {
        return mfpJobId;
    }
}
