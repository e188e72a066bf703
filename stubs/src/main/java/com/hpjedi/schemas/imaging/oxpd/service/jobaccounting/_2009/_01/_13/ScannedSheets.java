// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type ScannedSheets, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class ScannedSheets
{
    private java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScannedSheet> scannedSheet = new java.util.ArrayList<>();

    public ScannedSheets()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScannedSheet> getScannedSheet()
    {
        return scannedSheet;
    }
}
