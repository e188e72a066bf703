// Stand-in for the vendor's com.konicaminolta.service.extopenapi type NotifyCounterAccountFax, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class NotifyCounterAccountFax
{
    private com.konicaminolta.service.extopenapi.FaxDocumentChargeList faxDocumentChargeList;
    private String phoneNumber;

    public NotifyCounterAccountFax()
    {
    }

    public com.konicaminolta.service.extopenapi.FaxDocumentChargeList getFaxDocumentChargeList()
    {
        return faxDocumentChargeList;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }
}
