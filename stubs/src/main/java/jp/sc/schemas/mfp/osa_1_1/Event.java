// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Event, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Event
{
    private jp.sc.schemas.mfp.osa_1_1.EventData eventData;
    private java.lang.String generic;

    public Event()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.EventData getEventData()
    {
        return eventData;
    }

    public java.lang.String getGeneric()
    {
        return generic;
    }
}
