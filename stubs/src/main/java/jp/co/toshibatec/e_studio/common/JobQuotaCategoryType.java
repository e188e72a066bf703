// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type JobQuotaCategoryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class JobQuotaCategoryType
{
    private jp.co.toshibatec.e_studio.common.PrintQuotaCategoryType print;
    private jp.co.toshibatec.e_studio.common.QuotaType scan;

    public JobQuotaCategoryType()
    {
    }

    public void setPrint(jp.co.toshibatec.e_studio.common.PrintQuotaCategoryType value)
    {
        this.print = value;
    }

    public void setScan(jp.co.toshibatec.e_studio.common.QuotaType value)
    {
        this.scan = value;
    }
}
