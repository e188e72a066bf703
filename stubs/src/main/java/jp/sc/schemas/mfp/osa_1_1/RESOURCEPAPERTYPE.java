// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type RESOURCEPAPERTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class RESOURCEPAPERTYPE
{
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.JOBCOUNTTYPE> pageCount = new java.util.ArrayList<>();
    private java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE> property = new java.util.ArrayList<>();
    private jp.sc.schemas.mfp.osa_1_1.SheetCount sheetCount;

    public RESOURCEPAPERTYPE()
    {
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.JOBCOUNTTYPE> getPageCount()
    {
        return pageCount;
    }

    public java.util.List<jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE> getProperty()
    {
        return property;
    }

    public jp.sc.schemas.mfp.osa_1_1.SheetCount getSheetCount()
    {
        return sheetCount;
    }
}
