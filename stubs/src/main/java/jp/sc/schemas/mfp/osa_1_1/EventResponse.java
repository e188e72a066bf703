// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type EventResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class EventResponse
{
    private String generic;

    public EventResponse()
    {
    }

    public void setGeneric(String value)
    {
        this.generic = value;
    }
}
