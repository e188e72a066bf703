// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type OSAJOBIDTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class OSAJOBIDTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE jobType;
    private String uISessionId;
    private String uid;

    public OSAJOBIDTYPE()
    {
    }

    public void setJobType(jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE value)
    {
        this.jobType = value;
    }

    public void setUISessionId(String value)
    {
        this.uISessionId = value;
    }

    public void setUid(String value)
    {
        this.uid = value;
    }
}
