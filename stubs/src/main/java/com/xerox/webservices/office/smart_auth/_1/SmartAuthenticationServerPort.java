// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type SmartAuthenticationServerPort, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

@jakarta.jws.soap.SOAPBinding(parameterStyle = jakarta.jws.soap.SOAPBinding.ParameterStyle.BARE)
@jakarta.jws.WebService(name = "SmartAuthenticationServerPort", targetNamespace = "http://www.xerox.com/webservices/office/smart_auth/1")
public interface SmartAuthenticationServerPort
{

    com.xerox.webservices.office.smart_auth._1.VoidResponse closeSession(com.xerox.webservices.office.smart_auth._1.CloseSessionRequest arg0);

    com.xerox.webservices.office.smart_auth._1.VoidResponse initAuthenticationSession(com.xerox.webservices.office.smart_auth._1.InitAuthenticationSessionRequest arg0);

    com.xerox.webservices.office.smart_auth._1.ContinueOrCloseSessionResponse continueOrCloseSession(com.xerox.webservices.office.smart_auth._1.ContinueOrCloseSessionRequest arg0);

    com.xerox.webservices.office.smart_auth._1.ValidateAndContinueResponse validateAndContinue(com.xerox.webservices.office.smart_auth._1.ValidateAndContinueRequest arg0) throws com.xerox.webservices.office.smart_auth._1.AbortException_Exception;
}
