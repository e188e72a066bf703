// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type SmartAuthenticationDevicePort, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

@jakarta.jws.WebService(name = "SmartAuthenticationDevicePort", targetNamespace = "http://www.xerox.com/webservices/office/smart_auth/1")
public interface SmartAuthenticationDevicePort
{

    com.xerox.webservices.office.smart_auth._1.InterfaceVersion getInterfaceVersion(com.xerox.webservices.office.smart_auth._1.GetInterfaceVersionRequest arg0);

    void forceLogout(com.xerox.webservices.office.smart_auth._1.ForceLogoutRequest arg0);

    void initiateLogin(com.xerox.webservices.office.smart_auth._1.InitiateLoginRequest arg0);
}
