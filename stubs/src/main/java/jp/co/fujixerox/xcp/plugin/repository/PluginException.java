// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type PluginException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class PluginException extends java.lang.Exception
{

    public PluginException()
    {
    }
}
