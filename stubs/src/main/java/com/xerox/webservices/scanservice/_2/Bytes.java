// Stand-in for the vendor's com.xerox.webservices.scanservice._2 type Bytes, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.scanservice._2;

public class Bytes
{
    private java.io.InputStream inputStream;

    public Bytes()
    {
    }

    public java.io.InputStream getInputStream()
    {
        return inputStream;
    }
}
