// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardservice type SmartCardServiceFactorySpi, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardservice;

public class SmartCardServiceFactorySpi
{

    public SmartCardServiceFactorySpi()
    {
    }

    public jp.co.fujixerox.xcp.smartcardservice.SmartCardService[] getSmartCardServices() throws jp.co.fujixerox.xcp.smartcardservice.SmartCardException
    {
        return null;
    }

    public void disconnect(boolean arg0) throws jp.co.fujixerox.xcp.smartcardservice.SmartCardException
    {
    }
}
