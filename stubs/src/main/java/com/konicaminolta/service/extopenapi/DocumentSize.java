// Stand-in for the vendor's com.konicaminolta.service.extopenapi type DocumentSize, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class DocumentSize
{
    private java.math.BigInteger size;

    public DocumentSize()
    {
    }

    public void setSize(java.math.BigInteger value)
    {
        this.size = value;
    }
}
