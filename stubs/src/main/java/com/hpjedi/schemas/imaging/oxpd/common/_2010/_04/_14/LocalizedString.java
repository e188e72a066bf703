// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.common._2010._04._14 type LocalizedString, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.common._2010._04._14;

public class LocalizedString
{
    private String code;
    private String value;

    public LocalizedString()
    {
    }

    public void setCode(String value)
    {
        this.code = value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
