// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type DPWSProtocolType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

public class DPWSProtocolType extends jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AbstractNetworkSettingType
{
    private boolean enableSSL;
    private Integer scannerPortNumber;

    public DPWSProtocolType()
    {
    }

    public boolean isEnableSSL()
    {
        return enableSSL;
    }

    public void setEnableSSL(boolean value)
    {
        this.enableSSL = value;
    }

    public Integer getScannerPortNumber()
    {
        return scannerPortNumber;
    }

    public void setScannerPortNumber(Integer value)
    {
        this.scannerPortNumber = value;
    }
}
