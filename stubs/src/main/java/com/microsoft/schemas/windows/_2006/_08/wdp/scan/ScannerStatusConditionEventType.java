// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerStatusConditionEventType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScannerStatusConditionEventType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceCondition deviceCondition;

    public ScannerStatusConditionEventType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceCondition getDeviceCondition()
    {
        return deviceCondition;
    }
}
