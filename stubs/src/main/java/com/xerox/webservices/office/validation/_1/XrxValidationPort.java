// Stand-in for the vendor's com.xerox.webservices.office.validation._1 type XrxValidationPort, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.validation._1;

@jakarta.jws.soap.SOAPBinding(parameterStyle = jakarta.jws.soap.SOAPBinding.ParameterStyle.BARE)
@jakarta.jws.WebService(name = "XrxValidationPort", targetNamespace = "http://www.xerox.com/webservices/office/validation/1")
public interface XrxValidationPort
{

    com.xerox.webservices.office.validation._1.XrxValidationResponse xrxValidation(com.xerox.webservices.office.validation._1.XrxValidationRequest arg0);
}
