// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DeviceConditionCleared, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class DeviceConditionCleared
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionClearTime conditionClearTime;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionId conditionId;

    public DeviceConditionCleared()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionClearTime getConditionClearTime()
    {
        return conditionClearTime;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionId getConditionId()
    {
        return conditionId;
    }
}
