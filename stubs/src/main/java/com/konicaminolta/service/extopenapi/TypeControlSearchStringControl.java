// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeControlSearchStringControl, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeControlSearchStringControl
{
    private short keyBoardType;
    private com.konicaminolta.service.extopenapi.TypeControlListButton listButton;
    private short listType;
    private short max;
    private short min;

    public TypeControlSearchStringControl()
    {
    }

    public void setKeyBoardType(short value)
    {
        this.keyBoardType = value;
    }

    public void setListButton(com.konicaminolta.service.extopenapi.TypeControlListButton value)
    {
        this.listButton = value;
    }

    public void setListType(short value)
    {
        this.listType = value;
    }

    public void setMax(short value)
    {
        this.max = value;
    }

    public void setMin(short value)
    {
        this.min = value;
    }
}
