// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type SoftwareInfoType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class SoftwareInfoType
{
    private java.lang.String name;
    private String version;

    public SoftwareInfoType()
    {
    }

    public java.lang.String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public void setVersion(String value)
    {
        this.version = value;
    }
}
