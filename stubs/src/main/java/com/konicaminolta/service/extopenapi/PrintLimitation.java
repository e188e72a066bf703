// Stand-in for the vendor's com.konicaminolta.service.extopenapi type PrintLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class PrintLimitation
{
    private short bwPrint;
    private short colorPrint;

    public PrintLimitation()
    {
    }

    public short getBwPrint()
    {
        return bwPrint;
    }

    public short getColorPrint()
    {
        return colorPrint;
    }
}
