// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type DETAILSONJOBCOMPLETEDTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class DETAILSONJOBCOMPLETEDTYPE
{
    private Object jobResults;

    public DETAILSONJOBCOMPLETEDTYPE()
    {
    }

    public Object getJobResults()
    {
        return jobResults;
    }
}
