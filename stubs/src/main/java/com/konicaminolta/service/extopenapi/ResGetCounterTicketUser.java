// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetCounterTicketUser, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetCounterTicketUser
{
    private Object iD;

    public ResGetCounterTicketUser()
    {
    }

    public void setID(Object value)
    {
        this.iD = value;
    }
}
