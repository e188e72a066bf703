// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FaxDocumentAccountList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FaxDocumentAccountList
{
    private String arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.FaxDocumentAccount> faxDocumentAccount = new java.util.ArrayList<>();

    public FaxDocumentAccountList()
    {
    }

    public void setArraySize(String value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.FaxDocumentAccount> getFaxDocumentAccount()
    {
        return faxDocumentAccount;
    }
}
