// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type SetJobElements, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class SetJobElements
{
    private jp.sc.schemas.mfp.osa_1_1.XMLDOCSETTYPE configData;
    private String generic;
    private jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE jobId;

    public SetJobElements()
    {
    }

    public void setConfigData(jp.sc.schemas.mfp.osa_1_1.XMLDOCSETTYPE value)
    {
        this.configData = value;
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }

    public void setJobId(jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE value)
    {
        this.jobId = value;
    }
}
