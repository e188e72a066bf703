// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type AccessConfigPort, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

/**
 * Declares the access-configuration operations that AccessConfigService returns as a dynamic
 * JAX-WS proxy; each set call takes a WS-Security header as its second argument.
 */
@jakarta.jws.WebService(name = "AccessConfigPort", targetNamespace = "http://www.xerox.com/webservices/office/accessconfig/1")
public interface AccessConfigPort
{

    com.xerox.webservices.office.accessconfig._1.InterfaceVersion getInterfaceVersion(com.xerox.webservices.office.accessconfig._1.GetInterfaceVersionRequest arg0);

    com.xerox.webservices.office.accessconfig._1.GetAccountingMethodConfigurationResponseType getAccountingMethodConfiguration(com.xerox.webservices.office.accessconfig._1.VoidRequest arg0);

    void setAccountingMethodConfiguration(com.xerox.webservices.office.accessconfig._1.SetAccountingMethodConfigurationRequestType arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1);

    com.xerox.webservices.office.accessconfig._1.GetAccessConfigurationResponseType getAccessConfiguration(com.xerox.webservices.office.accessconfig._1.VoidRequest arg0);

    void setAccessConfiguration(com.xerox.webservices.office.accessconfig._1.SetAccessConfigurationRequestType arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1);

    void setAccessConfigInfo(com.xerox.webservices.office.accessconfig._1.SetAccessConfigInfoRequest arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1);
}
