// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeFunctionLimitationOutputLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeFunctionLimitationOutputLimitation
{
    private short colorPrint;
    private short colorSend;
    private short monochromePrint;

    public TypeFunctionLimitationOutputLimitation()
    {
    }

    public void setColorPrint(short value)
    {
        this.colorPrint = value;
    }

    public void setColorSend(short value)
    {
        this.colorSend = value;
    }

    public void setMonochromePrint(short value)
    {
        this.monochromePrint = value;
    }
}
