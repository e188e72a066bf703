// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type ScanQuotaType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class ScanQuotaType
{
    private String blackScan;
    private String colorScan;

    public ScanQuotaType()
    {
    }

    public void setBlackScan(String value)
    {
        this.blackScan = value;
    }

    public void setColorScan(String value)
    {
        this.colorScan = value;
    }
}
