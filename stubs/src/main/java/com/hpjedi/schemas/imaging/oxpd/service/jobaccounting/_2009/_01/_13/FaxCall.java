// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type FaxCall, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class FaxCall
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Duration duration;
    private java.lang.String faxNumber;

    public FaxCall()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Duration getDuration()
    {
        return duration;
    }

    public java.lang.String getFaxNumber()
    {
        return faxNumber;
    }
}
