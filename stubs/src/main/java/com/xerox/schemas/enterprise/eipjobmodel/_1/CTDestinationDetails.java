// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type CTDestinationDetails, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class CTDestinationDetails
{
    private String documentFormat;
    private String friendlyName;

    public CTDestinationDetails()
    {
    }

    public void setFriendlyName(String value)
    {
        this.friendlyName = value;
    }

    public String getDocumentFormat()
    {
        return documentFormat;
    }

    public void setDocumentFormat(String value)
    {
        this.documentFormat = value;
    }
}
