// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.statusconfig type Attribute, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.statusconfig;

public class Attribute
{
    private String name;
    private String value;

    public Attribute()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
