// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypePrintLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Stores color, monochrome and type through setters and getters. total has no setter, so getTotal
 * always returns null in this stub.
 */
public class CmTypePrintLimitation
{
    private com.konicaminolta.service.extopenapi.TypePrintLimitationColor color;
    private com.konicaminolta.service.extopenapi.TypePrintLimitationMonochrome monochrome;
    private com.konicaminolta.service.extopenapi.Total total;
    private short type;

    public CmTypePrintLimitation()
    {
    }

    public com.konicaminolta.service.extopenapi.TypePrintLimitationColor getColor()
    {
        return color;
    }

    public void setColor(com.konicaminolta.service.extopenapi.TypePrintLimitationColor value)
    {
        this.color = value;
    }

    public com.konicaminolta.service.extopenapi.TypePrintLimitationMonochrome getMonochrome()
    {
        return monochrome;
    }

    public void setMonochrome(com.konicaminolta.service.extopenapi.TypePrintLimitationMonochrome value)
    {
        this.monochrome = value;
    }

    public com.konicaminolta.service.extopenapi.Total getTotal()
    {
        return total;
    }

    public short getType()
    {
        return type;
    }

    public void setType(short value)
    {
        this.type = value;
    }
}
