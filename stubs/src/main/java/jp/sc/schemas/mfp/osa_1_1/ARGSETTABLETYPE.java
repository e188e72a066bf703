// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type ARGSETTABLETYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class ARGSETTABLETYPE
{
    private jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE jobType;

    public ARGSETTABLETYPE()
    {
    }

    public void setJobType(jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE value)
    {
        this.jobType = value;
    }
}
