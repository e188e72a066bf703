// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypePrintLimitationMonochrome, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypePrintLimitationMonochrome
{
    private short entry;
    private java.math.BigInteger limit;

    public TypePrintLimitationMonochrome()
    {
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }

    public java.math.BigInteger getLimit()
    {
        return limit;
    }

    public void setLimit(java.math.BigInteger value)
    {
        this.limit = value;
    }
}
