// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._09.transfer type Resource, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._09.transfer;

@jakarta.jws.WebService(name = "Resource", targetNamespace = "http://schemas.xmlsoap.org/ws/2004/09/transfer")
public interface Resource
{

    void putQuota(com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaAgentService arg0);

    void putServiceDefaults(com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ServiceDefaults arg0);

    org.xmlsoap.schemas.ws._2004._09.transfer.AnyXmlElement get();
}
