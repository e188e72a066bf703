// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ERRORTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ERRORTYPE
{
    private Object description;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Severity severity;

    public ERRORTYPE()
    {
    }

    public Object getDescription()
    {
        return description;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.Severity getSeverity()
    {
        return severity;
    }
}
