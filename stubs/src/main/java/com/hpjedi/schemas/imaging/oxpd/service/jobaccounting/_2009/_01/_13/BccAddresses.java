// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type BccAddresses, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class BccAddresses
{
    private java.util.List<com.hpjedi.schemas.imaging.con.dictionaries._1.EmailAddressDisplay> bccAddress = new java.util.ArrayList<>();

    public BccAddresses()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.con.dictionaries._1.EmailAddressDisplay> getBccAddress()
    {
        return bccAddress;
    }
}
