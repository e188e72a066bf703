// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type PrintQuotaCategoryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class PrintQuotaCategoryType
{
    private jp.co.toshibatec.e_studio.common.QuotaType printJobQuota;

    public PrintQuotaCategoryType()
    {
    }

    public void setPrintJobQuota(jp.co.toshibatec.e_studio.common.QuotaType value)
    {
        this.printJobQuota = value;
    }
}
