// Stand-in for the PxAgreement service class of the generated PayEx PxAgreement web-service client (made from
// PayEx's WSDL, which is not part of this tree). Only its place is used: the driver loads
// "pxagreement.wsdl" next to it, the stand-in service description with PayEx's addresses.

package com.payex.external.pxagreement;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;

/** The PayEx PxAgreement service. */
public class PxAgreement extends Service {

    public static final String NAMESPACE = "http://external.payex.com/PxAgreement/";

    public PxAgreement(URL wsdlDocumentLocation, QName serviceName) {
        super(wsdlDocumentLocation, serviceName);
    }
}
