// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JOBCOUNTTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JOBCOUNTTYPE
{
    private Object at;
    private java.lang.String value;

    public JOBCOUNTTYPE()
    {
    }

    public Object getAt()
    {
        return at;
    }

    public java.lang.String getValue()
    {
        return value;
    }
}
