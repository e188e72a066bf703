// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type EmailInfo, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class EmailInfo
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.BccAddresses bccAddresses;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CcAddresses ccAddresses;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ToAddresses toAddresses;

    public EmailInfo()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.BccAddresses getBccAddresses()
    {
        return bccAddresses;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CcAddresses getCcAddresses()
    {
        return ccAddresses;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ToAddresses getToAddresses()
    {
        return toAddresses;
    }
}
