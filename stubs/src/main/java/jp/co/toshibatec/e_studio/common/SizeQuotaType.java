// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type SizeQuotaType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class SizeQuotaType
{
    private String large;
    private String small;

    public SizeQuotaType()
    {
    }

    public void setLarge(String value)
    {
        this.large = value;
    }

    public void setSmall(String value)
    {
        this.small = value;
    }
}
