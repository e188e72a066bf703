// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type AFaxOutInfo, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class AFaxOutInfo
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxCalls faxCalls;

    public AFaxOutInfo()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxCalls getFaxCalls()
    {
        return faxCalls;
    }
}
