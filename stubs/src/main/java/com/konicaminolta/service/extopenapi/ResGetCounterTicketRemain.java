// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetCounterTicketRemain, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetCounterTicketRemain
{
    private com.konicaminolta.service.extopenapi.AccountLimitation accountLimitation;

    public ResGetCounterTicketRemain()
    {
    }

    public void setAccountLimitation(com.konicaminolta.service.extopenapi.AccountLimitation value)
    {
        this.accountLimitation = value;
    }
}
