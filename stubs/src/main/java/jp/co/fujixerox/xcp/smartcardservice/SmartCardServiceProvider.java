// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardservice type SmartCardServiceProvider, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardservice;

public class SmartCardServiceProvider
{

    public SmartCardServiceProvider()
    {
    }

    public SmartCardServiceProvider(String arg0, double arg1, String arg2)
    {
    }
}
