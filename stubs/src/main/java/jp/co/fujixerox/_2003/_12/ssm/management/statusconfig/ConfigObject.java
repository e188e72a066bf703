// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.statusconfig type ConfigObject, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.statusconfig;

public class ConfigObject
{
    private java.util.List<jp.co.fujixerox._2003._12.ssm.management.statusconfig.Attribute> attributes = new java.util.ArrayList<>();
    private String name;

    public ConfigObject()
    {
    }

    public java.util.List<jp.co.fujixerox._2003._12.ssm.management.statusconfig.Attribute> getAttributes()
    {
        return attributes;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
