// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type CreateJob, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class CreateJob
{
    private String generic;
    private jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE jobType;
    private String uISessionId;

    public CreateJob()
    {
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }

    public void setJobType(jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE value)
    {
        this.jobType = value;
    }

    public void setUISessionId(String value)
    {
        this.uISessionId = value;
    }
}
