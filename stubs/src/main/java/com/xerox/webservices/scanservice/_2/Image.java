// Stand-in for the vendor's com.xerox.webservices.scanservice._2 type Image, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.scanservice._2;

public class Image
{
    private com.xerox.webservices.scanservice._2.Bytes bytes;

    public Image()
    {
    }

    public com.xerox.webservices.scanservice._2.Bytes getBytes()
    {
        return bytes;
    }
}
