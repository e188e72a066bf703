// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Counter, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Holds 26 BigInteger counter fields, each with a getter and none with a setter. Nothing in this
 * class assigns them, so every getter returns null on an instance made with the no-argument
 * constructor, and calling a method such as add on a result throws NullPointerException.
 */
public class Counter
{
    private java.math.BigInteger copy2Color;
    private java.math.BigInteger copy2ColorLarge;
    private java.math.BigInteger copyBlack;
    private java.math.BigInteger copyBlackLarge;
    private java.math.BigInteger copyFullColor;
    private java.math.BigInteger copyFullColorLarge;
    private java.math.BigInteger copySingleColor;
    private java.math.BigInteger copySingleColorLarge;
    private java.math.BigInteger copyTotal;
    private java.math.BigInteger copyTotalLarge;
    private java.math.BigInteger faxTx;
    private java.math.BigInteger numberOfPrints;
    private java.math.BigInteger print2Color;
    private java.math.BigInteger print2ColorLarge;
    private java.math.BigInteger printBlack;
    private java.math.BigInteger printBlackLarge;
    private java.math.BigInteger printFullColor;
    private java.math.BigInteger printFullColorLarge;
    private java.math.BigInteger printTotal;
    private java.math.BigInteger printTotalLarge;
    private java.math.BigInteger scanFaxPrintBlack;
    private java.math.BigInteger scanFaxPrintBlackLarge;
    private java.math.BigInteger scanFaxPrintFullColor;
    private java.math.BigInteger scanFaxPrintFullColorLarge;
    private java.math.BigInteger scanFaxScans;
    private java.math.BigInteger scanFaxScansLarge;

    public Counter()
    {
    }

    public java.math.BigInteger getCopy2Color()
    {
        return copy2Color;
    }

    public java.math.BigInteger getCopy2ColorLarge()
    {
        return copy2ColorLarge;
    }

    public java.math.BigInteger getCopyBlack()
    {
        return copyBlack;
    }

    public java.math.BigInteger getCopyBlackLarge()
    {
        return copyBlackLarge;
    }

    public java.math.BigInteger getCopyFullColor()
    {
        return copyFullColor;
    }

    public java.math.BigInteger getCopyFullColorLarge()
    {
        return copyFullColorLarge;
    }

    public java.math.BigInteger getCopySingleColor()
    {
        return copySingleColor;
    }

    public java.math.BigInteger getCopySingleColorLarge()
    {
        return copySingleColorLarge;
    }

    public java.math.BigInteger getCopyTotal()
    {
        return copyTotal;
    }

    public java.math.BigInteger getCopyTotalLarge()
    {
        return copyTotalLarge;
    }

    public java.math.BigInteger getFaxTx()
    {
        return faxTx;
    }

    public java.math.BigInteger getNumberOfPrints()
    {
        return numberOfPrints;
    }

    public java.math.BigInteger getPrint2Color()
    {
        return print2Color;
    }

    public java.math.BigInteger getPrint2ColorLarge()
    {
        return print2ColorLarge;
    }

    public java.math.BigInteger getPrintBlack()
    {
        return printBlack;
    }

    public java.math.BigInteger getPrintBlackLarge()
    {
        return printBlackLarge;
    }

    public java.math.BigInteger getPrintFullColor()
    {
        return printFullColor;
    }

    public java.math.BigInteger getPrintFullColorLarge()
    {
        return printFullColorLarge;
    }

    public java.math.BigInteger getPrintTotal()
    {
        return printTotal;
    }

    public java.math.BigInteger getPrintTotalLarge()
    {
        return printTotalLarge;
    }

    public java.math.BigInteger getScanFaxPrintBlack()
    {
        return scanFaxPrintBlack;
    }

    public java.math.BigInteger getScanFaxPrintBlackLarge()
    {
        return scanFaxPrintBlackLarge;
    }

    public java.math.BigInteger getScanFaxPrintFullColor()
    {
        return scanFaxPrintFullColor;
    }

    public java.math.BigInteger getScanFaxPrintFullColorLarge()
    {
        return scanFaxPrintFullColorLarge;
    }

    public java.math.BigInteger getScanFaxScans()
    {
        return scanFaxScans;
    }

    public java.math.BigInteger getScanFaxScansLarge()
    {
        return scanFaxScansLarge;
    }
}
