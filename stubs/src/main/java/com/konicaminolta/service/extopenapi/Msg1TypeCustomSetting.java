// Stand-in for the vendor's com.konicaminolta.service.extopenapi type Msg1TypeCustomSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class Msg1TypeCustomSetting
{
    private short type;

    public Msg1TypeCustomSetting()
    {
    }

    public void setType(short value)
    {
        this.type = value;
    }
}
