// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type PageCount, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class PageCount
{

    public PageCount()
    {
    }

    public int intValue()
    {
        return 0;
    }
}
