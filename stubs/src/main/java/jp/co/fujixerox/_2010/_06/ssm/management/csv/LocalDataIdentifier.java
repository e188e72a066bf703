// Stand-in for the vendor's jp.co.fujixerox._2010._06.ssm.management.csv type LocalDataIdentifier, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2010._06.ssm.management.csv;

public class LocalDataIdentifier
{
    private jp.co.fujixerox._2010._06.ssm.management.csv.AreaEnum area;
    private String value;

    public LocalDataIdentifier()
    {
    }

    public void setArea(jp.co.fujixerox._2010._06.ssm.management.csv.AreaEnum value)
    {
        this.area = value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
