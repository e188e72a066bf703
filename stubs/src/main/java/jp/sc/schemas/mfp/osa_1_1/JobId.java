// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JobId, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JobId
{
    private jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE jobType;
    private java.lang.String uid;

    public JobId()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE getJobType()
    {
        return jobType;
    }

    public java.lang.String getUid()
    {
        return uid;
    }
}
