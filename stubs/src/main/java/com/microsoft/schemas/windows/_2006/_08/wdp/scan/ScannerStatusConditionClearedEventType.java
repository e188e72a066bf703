// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerStatusConditionClearedEventType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScannerStatusConditionClearedEventType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceConditionCleared deviceConditionCleared;

    public ScannerStatusConditionClearedEventType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceConditionCleared getDeviceConditionCleared()
    {
        return deviceConditionCleared;
    }
}
