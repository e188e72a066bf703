// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetCounterTicketCounterTicket, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetCounterTicketCounterTicket
{
    private com.konicaminolta.service.extopenapi.ResGetCounterTicketRemain remain;
    private com.konicaminolta.service.extopenapi.ResGetCounterTicketRental rental;

    public ResGetCounterTicketCounterTicket()
    {
    }

    public void setRemain(com.konicaminolta.service.extopenapi.ResGetCounterTicketRemain value)
    {
        this.remain = value;
    }

    public void setRental(com.konicaminolta.service.extopenapi.ResGetCounterTicketRental value)
    {
        this.rental = value;
    }
}
