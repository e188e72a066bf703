// Stand-in for the vendor's jp.co.fujixerox.xcp.java.security.Provider type Service, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.java.security.Provider;

public class Service
{
    private final jp.co.fujixerox.xcp.smartcardservice.SmartCardServiceProvider provider;
    private final String type;
    private final String algorithm;

    private Service(jp.co.fujixerox.xcp.smartcardservice.SmartCardServiceProvider provider, String type, String algorithm)
    {
        this.provider = provider;
        this.type = type;
        this.algorithm = algorithm;
    }

    public static jp.co.fujixerox.xcp.java.security.Provider.Service newInstance(jp.co.fujixerox.xcp.smartcardservice.SmartCardServiceProvider arg0, String arg1, String arg2)
    {
        return new Service(arg0, arg1, arg2);
    }
}
