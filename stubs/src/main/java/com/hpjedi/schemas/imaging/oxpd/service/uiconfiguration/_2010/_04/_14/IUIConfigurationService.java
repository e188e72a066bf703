// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14 type IUIConfigurationService, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14;

@jakarta.jws.WebService(name = "IUIConfigurationService", targetNamespace = "http://www.hpjedi.com/schemas/imaging/oxpd/service/uiconfiguration/2010/04/14")
public interface IUIConfigurationService
{

    void unregisterTopLevelButton(String arg0);

    void registerTopLevelButton(com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.TopLevelButtonRecord arg0);
}
