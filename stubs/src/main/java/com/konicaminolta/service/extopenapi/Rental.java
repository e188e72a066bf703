// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Rental, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Rental
{
    private com.konicaminolta.service.extopenapi.AccountLimitation accountLimitation;
    private com.konicaminolta.service.extopenapi.CmTypePrintLimitation printLimitation;

    public Rental()
    {
    }

    public com.konicaminolta.service.extopenapi.AccountLimitation getAccountLimitation()
    {
        return accountLimitation;
    }

    public com.konicaminolta.service.extopenapi.CmTypePrintLimitation getPrintLimitation()
    {
        return printLimitation;
    }
}
