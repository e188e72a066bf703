// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeFunctionLimitationReferenceLevel, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeFunctionLimitationReferenceLevel
{
    private short level;

    public TypeFunctionLimitationReferenceLevel()
    {
    }

    public void setLevel(short value)
    {
        this.level = value;
    }
}
