// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type PanelManagementSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class PanelManagementSettingType
{
    private jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.ProgrammableKeyType programmableKey;

    public PanelManagementSettingType()
    {
    }

    public jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.ProgrammableKeyType getProgrammableKey()
    {
        return programmableKey;
    }
}
