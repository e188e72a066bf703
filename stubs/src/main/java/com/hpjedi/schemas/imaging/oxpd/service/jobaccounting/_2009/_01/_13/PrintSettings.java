// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type PrintSettings, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class PrintSettings
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FirstPrintedSheet firstPrintedSheet;

    public PrintSettings()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FirstPrintedSheet getFirstPrintedSheet()
    {
        return firstPrintedSheet;
    }
}
