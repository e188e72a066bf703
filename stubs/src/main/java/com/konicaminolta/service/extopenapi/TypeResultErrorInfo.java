// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeResultErrorInfo, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeResultErrorInfo
{
    private short code;
    private String description;

    public TypeResultErrorInfo()
    {
    }

    public short getCode()
    {
        return code;
    }

    public void setCode(short value)
    {
        this.code = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        this.description = value;
    }
}
