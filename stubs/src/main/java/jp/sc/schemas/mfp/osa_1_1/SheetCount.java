// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type SheetCount, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class SheetCount
{
    @jakarta.xml.bind.annotation.XmlValue
    private int value;

    public SheetCount()
    {
    }

    public int intValue()
    {
        return value;
    }
}
