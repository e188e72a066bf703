// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type Registration, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

/**
 * Unlike JAXB-generated classes, this stub has no getters for isDisabled, isNative, name or
 * vendorName, though field access still marshals them.
 */
public class Registration
{
    private String description;
    private String descriptionUrl;
    private boolean isDisabled;
    private boolean isNative;
    private String name;
    private String smallIconUrl;
    private String url;
    private String vendorName;

    public Registration()
    {
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        this.description = value;
    }

    public String getDescriptionUrl()
    {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String value)
    {
        this.descriptionUrl = value;
    }

    public void setIsDisabled(boolean value)
    {
        this.isDisabled = value;
    }

    public void setIsNative(boolean value)
    {
        this.isNative = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public String getSmallIconUrl()
    {
        return smallIconUrl;
    }

    public void setSmallIconUrl(String value)
    {
        this.smallIconUrl = value;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String value)
    {
        this.url = value;
    }

    public void setVendorName(String value)
    {
        this.vendorName = value;
    }
}
