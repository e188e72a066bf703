// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type JobProcessingLimits, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

/**
 * Stores only what callers set, with no getters; an unset totalCredits stays 0, since it is a
 * primitive long.
 */
public class JobProcessingLimits
{
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ActionWhenLimitReached actionWhenLimitReached;
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCost impressionCost;
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ScanCost scanCost;
    private long totalCredits;

    public JobProcessingLimits()
    {
    }

    public void setActionWhenLimitReached(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ActionWhenLimitReached value)
    {
        this.actionWhenLimitReached = value;
    }

    public void setImpressionCost(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCost value)
    {
        this.impressionCost = value;
    }

    public void setScanCost(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ScanCost value)
    {
        this.scanCost = value;
    }

    public void setTotalCredits(long value)
    {
        this.totalCredits = value;
    }
}
