// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.joblog type JobLogInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.joblog;

public class JobLogInfo
{
    private jp.co.fujixerox._2003._12.ssm.management.joblog.NewestLogNumber newestLogNumber;
    private jp.co.fujixerox._2003._12.ssm.management.joblog.OldestLogNumber oldestLogNumber;

    public JobLogInfo()
    {
    }

    public jp.co.fujixerox._2003._12.ssm.management.joblog.NewestLogNumber getNewestLogNumber()
    {
        return newestLogNumber;
    }

    public jp.co.fujixerox._2003._12.ssm.management.joblog.OldestLogNumber getOldestLogNumber()
    {
        return oldestLogNumber;
    }
}
