// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.statusconfig type SetAttributeResult, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.statusconfig;

public class SetAttributeResult
{
    private java.lang.String status;

    public SetAttributeResult()
    {
    }

    public java.lang.String getStatus()
    {
        return status;
    }
}
