// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10 type IQuotaAgentService, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10;

@jakarta.jws.WebService(name = "IQuotaAgentService", targetNamespace = "http://www.hpjedi.com/schemas/imaging/con/service/quotaagent/2010/02/10")
public interface IQuotaAgentService
{

    void quotaDataEvent(com.hpjedi.schemas.imaging.con.events._2007._07._09.Event arg0);
}
