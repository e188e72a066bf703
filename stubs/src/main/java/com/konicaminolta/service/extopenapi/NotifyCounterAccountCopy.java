// Stand-in for the vendor's com.konicaminolta.service.extopenapi type NotifyCounterAccountCopy, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class NotifyCounterAccountCopy
{
    private com.konicaminolta.service.extopenapi.TypeDocumentChargeList documentChargeList;

    public NotifyCounterAccountCopy()
    {
    }

    public com.konicaminolta.service.extopenapi.TypeDocumentChargeList getDocumentChargeList()
    {
        return documentChargeList;
    }
}
