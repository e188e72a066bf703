// Stand-in for the vendor's jp.co.fujixerox._2010._06.ssm.management.csv type AreaEnum, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2010._06.ssm.management.csv;

public enum AreaEnum
{
    HDD,
    NVRAM;

    public String value()
    {
        return name();
    }

    public static AreaEnum fromValue(String v)
    {
        return valueOf(v);
    }
}
