// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp type PluginInformation, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp;

public class PluginInformation
{
    private java.lang.String faultCode;
    private java.lang.String identifier;
    private java.lang.String name;
    private boolean needReboot;
    private java.lang.String status;
    private java.lang.String version;

    public PluginInformation()
    {
    }

    public java.lang.String getFaultCode()
    {
        return faultCode;
    }

    public java.lang.String getIdentifier()
    {
        return identifier;
    }

    public java.lang.String getName()
    {
        return name;
    }

    public boolean isNeedReboot()
    {
        return needReboot;
    }

    public java.lang.String getStatus()
    {
        return status;
    }

    public java.lang.String getVersion()
    {
        return version;
    }
}
