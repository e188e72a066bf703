// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type JobQuotaType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class JobQuotaType
{
    private boolean enable;
    private jp.co.toshibatec.e_studio.common.FaxQuotaType fax;
    private jp.co.toshibatec.e_studio.common.PrintQuotaType print;
    private jp.co.toshibatec.e_studio.common.ScanQuotaType scan;

    public JobQuotaType()
    {
    }

    public void setEnable(boolean value)
    {
        this.enable = value;
    }

    public void setFax(jp.co.toshibatec.e_studio.common.FaxQuotaType value)
    {
        this.fax = value;
    }

    public void setPrint(jp.co.toshibatec.e_studio.common.PrintQuotaType value)
    {
        this.print = value;
    }

    public void setScan(jp.co.toshibatec.e_studio.common.ScanQuotaType value)
    {
        this.scan = value;
    }
}
