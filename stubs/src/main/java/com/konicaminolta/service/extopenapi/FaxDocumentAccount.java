// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FaxDocumentAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FaxDocumentAccount
{
    private String fine;
    private String iD;
    private String standard;
    private String superFine;
    private String ultraFine;

    public FaxDocumentAccount()
    {
    }

    public void setFine(String value)
    {
        this.fine = value;
    }

    public void setID(String value)
    {
        this.iD = value;
    }

    public void setStandard(String value)
    {
        this.standard = value;
    }

    public void setSuperFine(String value)
    {
        this.superFine = value;
    }

    public void setUltraFine(String value)
    {
        this.ultraFine = value;
    }
}
