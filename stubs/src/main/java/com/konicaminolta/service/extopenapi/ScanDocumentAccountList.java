// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScanDocumentAccountList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScanDocumentAccountList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.ScanDocumentAccount> scanDocumentAccount = new java.util.ArrayList<>();

    public ScanDocumentAccountList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.ScanDocumentAccount> getScanDocumentAccount()
    {
        return scanDocumentAccount;
    }
}
