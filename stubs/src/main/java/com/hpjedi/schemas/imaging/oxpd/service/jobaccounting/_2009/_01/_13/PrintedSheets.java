// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type PrintedSheets, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class PrintedSheets
{
    private java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintedSheet> printedSheet = new java.util.ArrayList<>();

    public PrintedSheets()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintedSheet> getPrintedSheet()
    {
        return printedSheet;
    }
}
