// Stand-in for the vendor's com.konicaminolta.service.extopenapi type NotifyCounterAccountPrint, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class NotifyCounterAccountPrint
{
    private com.konicaminolta.service.extopenapi.TypeDocumentChargeList documentChargeList;

    public NotifyCounterAccountPrint()
    {
    }

    public com.konicaminolta.service.extopenapi.TypeDocumentChargeList getDocumentChargeList()
    {
        return documentChargeList;
    }
}
