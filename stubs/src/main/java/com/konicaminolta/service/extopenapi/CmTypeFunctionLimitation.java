// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeFunctionLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Records each limit passed to its setters in a private field without range checks. The class has
 * no getters, so nothing stored here can be read back.
 */
public class CmTypeFunctionLimitation
{
    private short addressManualInput;
    private short box;
    private short copy;
    private short fax;
    private com.konicaminolta.service.extopenapi.TypeFunctionLimitationOutputLimitation outputLimitation;
    private short print;
    private short printSend;
    private com.konicaminolta.service.extopenapi.TypeFunctionLimitationReferenceLevel referenceLevel;
    private short scan;
    private short scanToUsb;

    public CmTypeFunctionLimitation()
    {
    }

    public void setAddressManualInput(short value)
    {
        this.addressManualInput = value;
    }

    public void setBox(short value)
    {
        this.box = value;
    }

    public void setCopy(short value)
    {
        this.copy = value;
    }

    public void setFax(short value)
    {
        this.fax = value;
    }

    public void setOutputLimitation(com.konicaminolta.service.extopenapi.TypeFunctionLimitationOutputLimitation value)
    {
        this.outputLimitation = value;
    }

    public void setPrint(short value)
    {
        this.print = value;
    }

    public void setPrintSend(short value)
    {
        this.printSend = value;
    }

    public void setReferenceLevel(com.konicaminolta.service.extopenapi.TypeFunctionLimitationReferenceLevel value)
    {
        this.referenceLevel = value;
    }

    public void setScan(short value)
    {
        this.scan = value;
    }

    public void setScanToUsb(short value)
    {
        this.scanToUsb = value;
    }
}
