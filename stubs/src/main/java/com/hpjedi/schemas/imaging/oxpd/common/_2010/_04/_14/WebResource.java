// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.common._2010._04._14 type WebResource, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.common._2010._04._14;

public class WebResource
{
    private com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.Binding binding;
    private String uri;

    public WebResource()
    {
    }

    public void setBinding(com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.Binding value)
    {
        this.binding = value;
    }

    public void setUri(String value)
    {
        this.uri = value;
    }
}
