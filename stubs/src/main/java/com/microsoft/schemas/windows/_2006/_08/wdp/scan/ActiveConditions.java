// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ActiveConditions, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ActiveConditions
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceCondition> deviceCondition = new java.util.ArrayList<>();

    public ActiveConditions()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceCondition> getDeviceCondition()
    {
        return deviceCondition;
    }
}
