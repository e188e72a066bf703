// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.events._2007._07._09 type Event, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.events._2007._07._09;

public class Event
{
    private Object category;
    private Object description;
    private Object eventID;
    private com.hpjedi.schemas.imaging.con.events._2007._07._09.Payload payload;

    public Event()
    {
    }

    public Object getCategory()
    {
        return category;
    }

    public Object getDescription()
    {
        return description;
    }

    public Object getEventID()
    {
        return eventID;
    }

    public com.hpjedi.schemas.imaging.con.events._2007._07._09.Payload getPayload()
    {
        return payload;
    }
}
