// Stand-in for the vendor's jp.co.toshibatec.e_studio.common type NameEnableType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.common;

public class NameEnableType
{
    private boolean enable;
    private String name;

    public NameEnableType()
    {
    }

    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable(boolean value)
    {
        this.enable = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
