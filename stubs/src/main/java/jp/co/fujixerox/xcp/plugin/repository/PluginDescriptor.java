// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type PluginDescriptor, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class PluginDescriptor
{
    private java.lang.String name;
    private java.lang.String version;

    public PluginDescriptor()
    {
    }

    public java.lang.String getName()
    {
        return name;
    }

    public java.lang.String getVersion()
    {
        return version;
    }
}
