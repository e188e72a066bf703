// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type CUIRegistrationPort, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

/**
 * Declares the registration operations that CUIRegistrationService returns as a dynamic JAX-WS
 * proxy; every call but getInterfaceVersion takes a WS-Security header as its second argument, and
 * only deleteRegistration declares checked service faults.
 */
@jakarta.jws.WebService(name = "CUIRegistrationPort", targetNamespace = "http://www.xerox.com/webservices/office/cuiregistration/1")
public interface CUIRegistrationPort
{

    com.xerox.webservices.office.cuiregistration._1.InterfaceVersion getInterfaceVersion(com.xerox.webservices.office.cuiregistration._1.GetInterfaceVersionRequest arg0);

    com.xerox.webservices.office.cuiregistration._1.ChecksumResponse putRegistration(com.xerox.webservices.office.cuiregistration._1.PutRegistrationRequest arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1);

    com.xerox.webservices.office.cuiregistration._1.ChecksumResponse updateRegistration(com.xerox.webservices.office.cuiregistration._1.UpdateRegistrationRequest arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1);

    com.xerox.webservices.office.cuiregistration._1.ListRegistrationsResponse listRegistrations(com.xerox.webservices.office.cuiregistration._1.ListRegistrationsRequest arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1);

    com.xerox.webservices.office.cuiregistration._1.GetRegistrationResponse getRegistration(com.xerox.webservices.office.cuiregistration._1.GetRegistrationRequest arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1);

    void deleteRegistration(com.xerox.webservices.office.cuiregistration._1.DeleteRegistrationRequest arg0, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg1) throws com.xerox.webservices.office.cuiregistration._1.RegistrationNotFoundException_Exception, com.xerox.webservices.office.cuiregistration._1.InvalidChecksumException_Exception, com.xerox.webservices.office.cuiregistration._1.FailedAuthentication_Exception, com.xerox.webservices.office.cuiregistration._1.FailedNoAuthenticationProvided_Exception, com.xerox.webservices.office.cuiregistration._1.IPLockoutException_Exception, com.xerox.webservices.office.cuiregistration._1.InternalServerError_Exception;
}
