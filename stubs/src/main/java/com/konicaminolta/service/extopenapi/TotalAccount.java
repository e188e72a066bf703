// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TotalAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TotalAccount
{
    private java.lang.String accountLimit;

    public TotalAccount()
    {
    }

    public java.lang.String getAccountLimit()
    {
        return accountLimit;
    }
}
