// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type IJobAccountingService, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

@jakarta.jws.WebService(name = "IJobAccountingService", targetNamespace = "http://www.hpjedi.com/schemas/imaging/oxpd/service/jobaccounting/2009/01/13")
public interface IJobAccountingService
{

    void jobCompleteEvent(com.hpjedi.schemas.imaging.con.events._2007._07._09.Event arg0);
}
