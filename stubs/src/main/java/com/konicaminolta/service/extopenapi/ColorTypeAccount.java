// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ColorTypeAccount, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Stores one PrintSideAccount for each color type through setters only, and no getter returns any
 * of them.
 */
public class ColorTypeAccount
{
    private com.konicaminolta.service.extopenapi.PrintSideAccount black;
    private com.konicaminolta.service.extopenapi.PrintSideAccount fullColor;
    private com.konicaminolta.service.extopenapi.PrintSideAccount monoColor;
    private com.konicaminolta.service.extopenapi.PrintSideAccount noImage;

    public ColorTypeAccount()
    {
    }

    public void setBlack(com.konicaminolta.service.extopenapi.PrintSideAccount value)
    {
        this.black = value;
    }

    public void setFullColor(com.konicaminolta.service.extopenapi.PrintSideAccount value)
    {
        this.fullColor = value;
    }

    public void setMonoColor(com.konicaminolta.service.extopenapi.PrintSideAccount value)
    {
        this.monoColor = value;
    }

    public void setNoImage(com.konicaminolta.service.extopenapi.PrintSideAccount value)
    {
        this.noImage = value;
    }
}
