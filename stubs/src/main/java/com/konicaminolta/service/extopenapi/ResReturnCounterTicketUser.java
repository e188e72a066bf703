// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResReturnCounterTicketUser, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResReturnCounterTicketUser
{
    private String iD;

    public ResReturnCounterTicketUser()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
