// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type PluginException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class PluginException extends java.lang.Exception
{
    private final jp.co.fujixerox.xcp.plugin.repository.StatusImpl status;

    public PluginException(jp.co.fujixerox.xcp.plugin.repository.StatusImpl arg0)
    {
        super(String.valueOf(arg0));
        this.status = arg0;
    }
}
