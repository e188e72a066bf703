// Stand-in for the vendor's com.konicaminolta.service.extopenapi type EventInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class EventInfo
{
    private com.konicaminolta.service.extopenapi.Source source;
    private int type;

    public EventInfo()
    {
    }

    public com.konicaminolta.service.extopenapi.Source getSource()
    {
        return source;
    }

    public int getType()
    {
        return type;
    }
}
