// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type ChecksumResponse, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class ChecksumResponse
{
    private int checksum;

    public ChecksumResponse()
    {
    }

    public int getChecksum()
    {
        return checksum;
    }
}
