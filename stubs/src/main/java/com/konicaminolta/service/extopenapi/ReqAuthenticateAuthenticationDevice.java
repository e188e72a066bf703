// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqAuthenticateAuthenticationDevice, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqAuthenticateAuthenticationDevice
{
    private com.konicaminolta.service.extopenapi.CardType cardType;
    private java.lang.String manufacturer;
    private Object product;

    public ReqAuthenticateAuthenticationDevice()
    {
    }

    public com.konicaminolta.service.extopenapi.CardType getCardType()
    {
        return cardType;
    }

    public java.lang.String getManufacturer()
    {
        return manufacturer;
    }

    public Object getProduct()
    {
        return product;
    }
}
