// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CounterTicket, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CounterTicket
{
    private com.konicaminolta.service.extopenapi.Rental rental;

    public CounterTicket()
    {
    }

    public com.konicaminolta.service.extopenapi.Rental getRental()
    {
        return rental;
    }
}
