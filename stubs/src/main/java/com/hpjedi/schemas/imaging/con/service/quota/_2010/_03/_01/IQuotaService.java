// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type IQuotaService, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

@jakarta.jws.WebService(name = "IQuotaService", targetNamespace = "http://www.hpjedi.com/schemas/imaging/con/service/quota/2010/03/01")
public interface IQuotaService
{
}
