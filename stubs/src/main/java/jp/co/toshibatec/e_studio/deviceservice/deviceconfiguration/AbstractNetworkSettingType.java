// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type AbstractNetworkSettingType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

@jakarta.xml.bind.annotation.XmlSeeAlso({ODCAServiceType.class, DPWSProtocolType.class})
public class AbstractNetworkSettingType
{

    public AbstractNetworkSettingType()
    {
    }
}
