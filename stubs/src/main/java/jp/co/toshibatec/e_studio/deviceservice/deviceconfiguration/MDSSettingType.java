// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type MDSSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class MDSSettingType
{
    private boolean enable;
    private boolean enableDisplayVisualization;

    public MDSSettingType()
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

    public boolean isEnableDisplayVisualization()
    {
        return enableDisplayVisualization;
    }

    public void setEnableDisplayVisualization(boolean value)
    {
        this.enableDisplayVisualization = value;
    }
}
