// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ERRORTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ERRORTYPE
{
    private Object description;
    private jp.sc.schemas.mfp.osa_1_1.EOSAERRORSEVERITYTYPE severity;

    public ERRORTYPE()
    {
    }

    public Object getDescription()
    {
        return description;
    }

    public jp.sc.schemas.mfp.osa_1_1.EOSAERRORSEVERITYTYPE getSeverity()
    {
        return severity;
    }
}
