// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.statusconfig type SetAttributeResultTypeEnum, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.statusconfig;

public enum SetAttributeResultTypeEnum
{
    NEED_REBOOT;

    public String value()
    {
        return name();
    }

    public static SetAttributeResultTypeEnum fromValue(String v)
    {
        return valueOf(v);
    }
}
