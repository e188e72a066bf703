// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.state type StateTypeEnum, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.state;

public enum StateTypeEnum
{
    POWER_OFF,
    REBOOT,
    SHUTDOWN;

    public String value()
    {
        return name();
    }

    public static StateTypeEnum fromValue(String v)
    {
        return valueOf(v);
    }
}
