// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JobMode, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JobMode
{
    private java.lang.String sysName;

    public JobMode()
    {
    }

    public java.lang.String getSysName()
    {
        return sysName;
    }
}
