// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type EWBMDSSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class EWBMDSSettingType implements java.io.Serializable
{
    private String bootUpURL;

    public EWBMDSSettingType()
    {
    }

    public String getBootUpURL()
    {
        return bootUpURL;
    }

    public void setBootUpURL(String value)
    {
        this.bootUpURL = value;
    }
}
