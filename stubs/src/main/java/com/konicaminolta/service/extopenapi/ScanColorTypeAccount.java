// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScanColorTypeAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScanColorTypeAccount
{
    private com.konicaminolta.service.extopenapi.ScanTypeAccount black;
    private com.konicaminolta.service.extopenapi.ScanTypeAccount fullColor;
    private com.konicaminolta.service.extopenapi.ScanTypeAccount grayScale;

    public ScanColorTypeAccount()
    {
    }

    public void setBlack(com.konicaminolta.service.extopenapi.ScanTypeAccount value)
    {
        this.black = value;
    }

    public void setFullColor(com.konicaminolta.service.extopenapi.ScanTypeAccount value)
    {
        this.fullColor = value;
    }

    public void setGrayScale(com.konicaminolta.service.extopenapi.ScanTypeAccount value)
    {
        this.grayScale = value;
    }
}
