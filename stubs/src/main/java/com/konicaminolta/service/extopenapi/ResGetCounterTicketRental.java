// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetCounterTicketRental, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetCounterTicketRental
{
    private com.konicaminolta.service.extopenapi.AccountLimitation accountLimitation;
    private com.konicaminolta.service.extopenapi.CmTypeLimitation boxLimitation;
    private com.konicaminolta.service.extopenapi.CmTypeLimitation groupBoxLimitation;
    private com.konicaminolta.service.extopenapi.CmTypePrintLimitation printLimitation;

    public ResGetCounterTicketRental()
    {
    }

    public void setAccountLimitation(com.konicaminolta.service.extopenapi.AccountLimitation value)
    {
        this.accountLimitation = value;
    }

    public void setBoxLimitation(com.konicaminolta.service.extopenapi.CmTypeLimitation value)
    {
        this.boxLimitation = value;
    }

    public void setGroupBoxLimitation(com.konicaminolta.service.extopenapi.CmTypeLimitation value)
    {
        this.groupBoxLimitation = value;
    }

    public void setPrintLimitation(com.konicaminolta.service.extopenapi.CmTypePrintLimitation value)
    {
        this.printLimitation = value;
    }
}
