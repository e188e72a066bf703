// Stand-in for the vendor's jp.co.fujixerox.xcp.java.security.Provider type Service, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.java.security.Provider;

public class Service
{

    public Service()
    {
    }

    public jp.co.fujixerox.xcp.java.security.Provider.Service newInstance(biz.brarorex.pcng.ext.device.fx.aip.card.UsbHidCardServiceProvider arg0, String arg1, String arg2)
    {
        return null;
    }
}
