// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeScreenScreenAuthentication, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeScreenScreenAuthentication
{
    private com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting customSetting;
    private String title;

    public TypeScreenScreenAuthentication()
    {
    }

    public void setCustomSetting(com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting value)
    {
        this.customSetting = value;
    }

    public void setTitle(String value)
    {
        this.title = value;
    }
}
