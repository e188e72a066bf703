// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp type AddXCPPlugin, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp;

@jakarta.xml.bind.annotation.XmlType(name = "")
public class AddXCPPlugin
{
    private jp.co.fujixerox._2011._01.ssm.management.xcp.PluginFile pluginFile;

    public AddXCPPlugin()
    {
    }

    public void setPluginFile(jp.co.fujixerox._2011._01.ssm.management.xcp.PluginFile value)
    {
        this.pluginFile = value;
    }
}
