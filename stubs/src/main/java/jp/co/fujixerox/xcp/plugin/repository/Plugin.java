// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type Plugin, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class Plugin
{

    public Plugin()
    {
    }

    public Plugin(jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor arg0)
    {
    }

    public void onStart() throws jp.co.fujixerox.xcp.plugin.repository.PluginException
    {
    }

    public void onStop() throws jp.co.fujixerox.xcp.plugin.repository.PluginException
    {
    }
}
