// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp type SetXCPPluginResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp;

@jakarta.xml.bind.annotation.XmlType(name = "")
public class SetXCPPluginResponse
{
    private jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation plugin;

    public SetXCPPluginResponse()
    {
    }

    public jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation getPlugin()
    {
        return plugin;
    }
}
