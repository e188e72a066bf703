// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type CcAddresses, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class CcAddresses
{
    private java.util.List<com.hpjedi.schemas.imaging.con.dictionaries._1.EmailAddressDisplay> ccAddress = new java.util.ArrayList<>();

    public CcAddresses()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.con.dictionaries._1.EmailAddressDisplay> getCcAddress()
    {
        return ccAddress;
    }
}
