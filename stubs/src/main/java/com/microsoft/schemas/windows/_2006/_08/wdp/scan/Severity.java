// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type Severity, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class Severity
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionSeverityBaseType value;

    public Severity()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ConditionSeverityBaseType getValue()
    {
        return value;
    }
}
