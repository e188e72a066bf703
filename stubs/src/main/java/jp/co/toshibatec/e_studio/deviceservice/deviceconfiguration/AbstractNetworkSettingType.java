// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type AbstractNetworkSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class AbstractNetworkSettingType
{

    public AbstractNetworkSettingType()
    {
    }
}
