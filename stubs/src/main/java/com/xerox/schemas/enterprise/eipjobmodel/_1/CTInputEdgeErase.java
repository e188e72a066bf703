// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type CTInputEdgeErase, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class CTInputEdgeErase
{
    private com.xerox.schemas.enterprise.eipjobmodel._1.STInputEdgeEraseSettingsType manualValue;
    private String sideEdgeEraseUnits;

    public CTInputEdgeErase()
    {
    }

    public void setManualValue(com.xerox.schemas.enterprise.eipjobmodel._1.STInputEdgeEraseSettingsType value)
    {
        this.manualValue = value;
    }

    public void setSideEdgeEraseUnits(String value)
    {
        this.sideEdgeEraseUnits = value;
    }
}
