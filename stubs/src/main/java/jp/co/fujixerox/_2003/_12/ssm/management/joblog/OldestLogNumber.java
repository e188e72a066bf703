// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.joblog type OldestLogNumber, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.joblog;

public class OldestLogNumber
{

    public OldestLogNumber()
    {
    }

    public int intValue()
    {
        return 0;
    }
}
