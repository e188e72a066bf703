// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeControlStringControl, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeControlStringControl
{
    private short displayType;
    private short keyBoardType;
    private short max;
    private short min;
    private String value;

    public TypeControlStringControl()
    {
    }

    public void setDisplayType(short value)
    {
        this.displayType = value;
    }

    public void setKeyBoardType(short value)
    {
        this.keyBoardType = value;
    }

    public void setMax(short value)
    {
        this.max = value;
    }

    public void setMin(short value)
    {
        this.min = value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
