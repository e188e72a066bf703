// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type Plugin, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class Plugin
{
    private final jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor descriptor;

    public Plugin(jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor arg0)
    {
        this.descriptor = arg0;
    }

    public jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Opens (overwriting) the named file in the plugin's work directory.
     */
    public java.io.FileOutputStream getPluginOutput(String arg0) throws java.io.IOException
    {
        return new java.io.FileOutputStream(descriptor.getWorkFile(arg0));
    }

    public void onStart() throws jp.co.fujixerox.xcp.plugin.repository.PluginException
    {
    }

    public void onStop() throws jp.co.fujixerox.xcp.plugin.repository.PluginException
    {
    }
}
