// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JOBSTATUSDETAILSSCANNEDTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JOBSTATUSDETAILSSCANNEDTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.PageCount pageCount;

    public JOBSTATUSDETAILSSCANNEDTYPE()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.PageCount getPageCount()
    {
        return pageCount;
    }
}
