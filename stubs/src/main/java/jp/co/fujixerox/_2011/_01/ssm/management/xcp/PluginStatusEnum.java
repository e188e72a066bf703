// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp type PluginStatusEnum, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp;

public enum PluginStatusEnum
{
    INSTALLED,
    STOP_PENDING,
    STOPPED,
    RUNNING,
    START_PENDING,
    STARTING;

    public String value()
    {
        return name();
    }

    public static PluginStatusEnum fromValue(String v)
    {
        return valueOf(v);
    }
}
