// Stand-in for the vendor's com.konicaminolta.service.extopenapi type AccountLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class AccountLimitation
{
    private String accountLimit;
    private short entry;

    public AccountLimitation()
    {
    }

    public String getAccountLimit()
    {
        return accountLimit;
    }

    public void setAccountLimit(String value)
    {
        this.accountLimit = value;
    }

    public short getEntry()
    {
        return entry;
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }
}
