// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type JOBCOUNTTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class JOBCOUNTTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.EJOBMARKTYPE at;
    private java.math.BigInteger value;

    public JOBCOUNTTYPE()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.EJOBMARKTYPE getAt()
    {
        return at;
    }

    public java.math.BigInteger getValue()
    {
        return value;
    }
}
