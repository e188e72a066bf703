// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type CTDestinationDetails, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class CTDestinationDetails
{
    private String friendlyName;

    public CTDestinationDetails()
    {
    }

    public void setFriendlyName(String value)
    {
        this.friendlyName = value;
    }
}
