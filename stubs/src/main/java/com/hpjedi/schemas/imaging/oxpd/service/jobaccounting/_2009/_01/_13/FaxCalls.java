// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type FaxCalls, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class FaxCalls
{
    private java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxCall> faxCall = new java.util.ArrayList<>();

    public FaxCalls()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxCall> getFaxCall()
    {
        return faxCall;
    }
}
