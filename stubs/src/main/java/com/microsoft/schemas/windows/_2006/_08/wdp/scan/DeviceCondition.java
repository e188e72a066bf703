// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DeviceCondition, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class DeviceCondition
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Component component;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Name name;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Severity severity;

    public DeviceCondition()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.Component getComponent()
    {
        return component;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.Name getName()
    {
        return name;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.Severity getSeverity()
    {
        return severity;
    }
}
