// Stand-in for the vendor's jp.co.fujixerox._2009._01.ssm.management.csv type StartTiming, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2009._01.ssm.management.csv;

public class StartTiming
{
    private java.util.List<Object> timings = new java.util.ArrayList<>();

    public StartTiming()
    {
    }

    public java.util.List<Object> getTimings()
    {
        return timings;
    }
}
