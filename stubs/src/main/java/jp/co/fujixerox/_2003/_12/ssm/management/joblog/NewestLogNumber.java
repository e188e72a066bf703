// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.joblog type NewestLogNumber, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.joblog;

public class NewestLogNumber
{

    public NewestLogNumber()
    {
    }

    public int intValue()
    {
        return 0;
    }
}
