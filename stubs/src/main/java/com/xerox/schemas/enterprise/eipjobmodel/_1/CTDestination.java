// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type CTDestination, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class CTDestination
{
    private com.xerox.schemas.enterprise.eipjobmodel._1.CTDestinationDetails manualValue;
    private String destinationType;

    public CTDestination()
    {
    }

    public void setDestinationType(String value)
    {
        this.destinationType = value;
    }

    public com.xerox.schemas.enterprise.eipjobmodel._1.CTDestinationDetails getManualValue()
    {
        return manualValue;
    }

    public void setManualValue(com.xerox.schemas.enterprise.eipjobmodel._1.CTDestinationDetails value)
    {
        this.manualValue = value;
    }
}
