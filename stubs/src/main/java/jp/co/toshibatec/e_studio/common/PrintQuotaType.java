// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type PrintQuotaType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class PrintQuotaType
{
    private jp.co.toshibatec.e_studio.common.SizeQuotaType black;
    private jp.co.toshibatec.e_studio.common.SizeQuotaType fullColor;
    private Object monoColor;
    private jp.co.toshibatec.e_studio.common.SizeQuotaType twinColor;

    public PrintQuotaType()
    {
    }

    public void setBlack(jp.co.toshibatec.e_studio.common.SizeQuotaType value)
    {
        this.black = value;
    }

    public void setFullColor(jp.co.toshibatec.e_studio.common.SizeQuotaType value)
    {
        this.fullColor = value;
    }

    public void setMonoColor(Object value)
    {
        this.monoColor = value;
    }

    public void setTwinColor(jp.co.toshibatec.e_studio.common.SizeQuotaType value)
    {
        this.twinColor = value;
    }
}
