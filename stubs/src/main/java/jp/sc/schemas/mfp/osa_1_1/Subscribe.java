// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Subscribe, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Subscribe
{
    private boolean action;
    private jp.sc.schemas.mfp.osa_1_1.EEVENTIDTYPE eventType;
    private String generic;
    private jp.sc.schemas.mfp.osa_1_1.ACCESSPOINTTYPE sinkURL;

    public Subscribe()
    {
    }

    public void setAction(boolean value)
    {
        this.action = value;
    }

    public void setEventType(jp.sc.schemas.mfp.osa_1_1.EEVENTIDTYPE value)
    {
        this.eventType = value;
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }

    public void setSinkURL(jp.sc.schemas.mfp.osa_1_1.ACCESSPOINTTYPE value)
    {
        this.sinkURL = value;
    }
}
