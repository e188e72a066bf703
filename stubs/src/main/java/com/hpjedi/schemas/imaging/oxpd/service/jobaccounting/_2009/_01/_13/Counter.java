// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type Counter, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class Counter
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Copy2Color copy2Color;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Copy2ColorLarge copy2ColorLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyBlack copyBlack;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyBlackLarge copyBlackLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyFullColor copyFullColor;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyFullColorLarge copyFullColorLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopySingleColor copySingleColor;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopySingleColorLarge copySingleColorLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyTotal copyTotal;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyTotalLarge copyTotalLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxTx faxTx;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FixedPointNumber fixedPointNumber;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.NumberOfPrints numberOfPrints;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Print2Color print2Color;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Print2ColorLarge print2ColorLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintBlack printBlack;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintBlackLarge printBlackLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintFullColor printFullColor;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintFullColorLarge printFullColorLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintTotal printTotal;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintTotalLarge printTotalLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintBlack scanFaxPrintBlack;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintBlackLarge scanFaxPrintBlackLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintFullColor scanFaxPrintFullColor;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintFullColorLarge scanFaxPrintFullColorLarge;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxScans scanFaxScans;
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxScansLarge scanFaxScansLarge;

    public Counter()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Copy2Color getCopy2Color()
    {
        return copy2Color;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Copy2ColorLarge getCopy2ColorLarge()
    {
        return copy2ColorLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyBlack getCopyBlack()
    {
        return copyBlack;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyBlackLarge getCopyBlackLarge()
    {
        return copyBlackLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyFullColor getCopyFullColor()
    {
        return copyFullColor;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyFullColorLarge getCopyFullColorLarge()
    {
        return copyFullColorLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopySingleColor getCopySingleColor()
    {
        return copySingleColor;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopySingleColorLarge getCopySingleColorLarge()
    {
        return copySingleColorLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyTotal getCopyTotal()
    {
        return copyTotal;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.CopyTotalLarge getCopyTotalLarge()
    {
        return copyTotalLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FaxTx getFaxTx()
    {
        return faxTx;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.FixedPointNumber getFixedPointNumber()
    {
        return fixedPointNumber;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.NumberOfPrints getNumberOfPrints()
    {
        return numberOfPrints;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Print2Color getPrint2Color()
    {
        return print2Color;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Print2ColorLarge getPrint2ColorLarge()
    {
        return print2ColorLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintBlack getPrintBlack()
    {
        return printBlack;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintBlackLarge getPrintBlackLarge()
    {
        return printBlackLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintFullColor getPrintFullColor()
    {
        return printFullColor;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintFullColorLarge getPrintFullColorLarge()
    {
        return printFullColorLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintTotal getPrintTotal()
    {
        return printTotal;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.PrintTotalLarge getPrintTotalLarge()
    {
        return printTotalLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintBlack getScanFaxPrintBlack()
    {
        return scanFaxPrintBlack;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintBlackLarge getScanFaxPrintBlackLarge()
    {
        return scanFaxPrintBlackLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintFullColor getScanFaxPrintFullColor()
    {
        return scanFaxPrintFullColor;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxPrintFullColorLarge getScanFaxPrintFullColorLarge()
    {
        return scanFaxPrintFullColorLarge;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxScans getScanFaxScans()
    {
        return scanFaxScans;
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ScanFaxScansLarge getScanFaxScansLarge()
    {
        return scanFaxScansLarge;
    }
}
