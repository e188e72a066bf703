// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type ServiceDefaults, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class ServiceDefaults
{
    private com.hpjedi.schemas.imaging.con.dictionaries._1.AccountingDataIntegrityLevel jobAccountingDataIntegrityLevel;
    private JobAccountingLevel jobAccountingLevel;

    public ServiceDefaults()
    {
    }

    public void setJobAccountingDataIntegrityLevel(com.hpjedi.schemas.imaging.con.dictionaries._1.AccountingDataIntegrityLevel value)
    {
        this.jobAccountingDataIntegrityLevel = value;
    }

    public void setJobAccountingLevel(JobAccountingLevel value)
    {
        this.jobAccountingLevel = value;
    }
}
