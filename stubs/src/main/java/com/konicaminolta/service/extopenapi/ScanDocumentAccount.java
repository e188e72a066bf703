// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScanDocumentAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScanDocumentAccount
{
    private short iD;
    private com.konicaminolta.service.extopenapi.ScanColorTypeAccount scanColorTypeAccount;

    public ScanDocumentAccount()
    {
    }

    public void setID(short value)
    {
        this.iD = value;
    }

    public void setScanColorTypeAccount(com.konicaminolta.service.extopenapi.ScanColorTypeAccount value)
    {
        this.scanColorTypeAccount = value;
    }
}
