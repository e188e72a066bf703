// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp type PluginFile, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp;

public class PluginFile
{
    private String href;

    public PluginFile()
    {
    }

    public void setHref(String value)
    {
        this.href = value;
    }
}
