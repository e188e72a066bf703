// Stand-in for the vendor's com.konicaminolta.service.extopenapi type SpecialAddressList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class SpecialAddressList
{
    private short arraySize;

    public SpecialAddressList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }
}
