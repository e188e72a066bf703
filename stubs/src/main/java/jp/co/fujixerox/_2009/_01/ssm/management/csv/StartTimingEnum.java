// Stand-in for the vendor's jp.co.fujixerox._2009._01.ssm.management.csv type StartTimingEnum, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2009._01.ssm.management.csv;

public enum StartTimingEnum
{
    AUTHENTICATION,
    OPENING;

    public String value()
    {
        return name();
    }

    public static StartTimingEnum fromValue(String v)
    {
        return valueOf(v);
    }
}
