// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type URLSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class URLSettingType implements java.io.Serializable
{
    private String address;
    private int iD;
    private String name;
    private boolean warningScreenAutoChange;

    public URLSettingType()
    {
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String value)
    {
        this.address = value;
    }

    public void setID(int value)
    {
        this.iD = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public void setWarningScreenAutoChange(boolean value)
    {
        this.warningScreenAutoChange = value;
    }
}
