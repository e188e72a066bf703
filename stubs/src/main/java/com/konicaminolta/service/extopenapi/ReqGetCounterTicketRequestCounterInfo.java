// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqGetCounterTicketRequestCounterInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqGetCounterTicketRequestCounterInfo
{
    private com.konicaminolta.service.extopenapi.Color color;
    private com.konicaminolta.service.extopenapi.Monochrome monochrome;
    private com.konicaminolta.service.extopenapi.Total total;
    private int type;

    public ReqGetCounterTicketRequestCounterInfo()
    {
    }

    public com.konicaminolta.service.extopenapi.Color getColor()
    {
        return color;
    }

    public com.konicaminolta.service.extopenapi.Monochrome getMonochrome()
    {
        return monochrome;
    }

    public com.konicaminolta.service.extopenapi.Total getTotal()
    {
        return total;
    }

    public int getType()
    {
        return type;
    }
}
