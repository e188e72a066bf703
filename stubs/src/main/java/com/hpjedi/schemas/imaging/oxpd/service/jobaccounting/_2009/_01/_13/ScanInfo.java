// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type ScanInfo, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class ScanInfo
{
    private java.util.List<com.hpjedi.schemas.imaging.con.counter._2007._12._18.Counter> counter = new java.util.ArrayList<>();
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScannedSheets scannedSheets;

    public ScanInfo()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.con.counter._2007._12._18.Counter> getCounter()
    {
        return counter;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScannedSheets getScannedSheets()
    {
        return scannedSheets;
    }
}
