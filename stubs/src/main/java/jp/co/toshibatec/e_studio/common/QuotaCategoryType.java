// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type QuotaCategoryType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class QuotaCategoryType
{
    private jp.co.toshibatec.e_studio.common.JobQuotaCategoryType job;
    private jp.co.toshibatec.e_studio.common.QuotaType total;

    public QuotaCategoryType()
    {
    }

    public void setJob(jp.co.toshibatec.e_studio.common.JobQuotaCategoryType value)
    {
        this.job = value;
    }

    public jp.co.toshibatec.e_studio.common.QuotaType getTotal()
    {
        return total;
    }

    public void setTotal(jp.co.toshibatec.e_studio.common.QuotaType value)
    {
        this.total = value;
    }
}
