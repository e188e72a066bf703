// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type DETAILSONSYSTEMERRORTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class DETAILSONSYSTEMERRORTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.ErrorList errorList;

    public DETAILSONSYSTEMERRORTYPE()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.ErrorList getErrorList()
    {
        return errorList;
    }
}
