// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type PrintSummary, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class PrintSummary
{
    private java.util.List<com.hpjedi.schemas.imaging.con.counter._2007._12._18.Counter> counter = new java.util.ArrayList<>();

    public PrintSummary()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.con.counter._2007._12._18.Counter> getCounter()
    {
        return counter;
    }
}
