// Stand-in for the vendor's com.konicaminolta.service.extopenapi type PrintSideAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class PrintSideAccount
{
    private String duplex;
    private String simplex;

    public PrintSideAccount()
    {
    }

    public void setDuplex(String value)
    {
        this.duplex = value;
    }

    public void setSimplex(String value)
    {
        this.simplex = value;
    }
}
