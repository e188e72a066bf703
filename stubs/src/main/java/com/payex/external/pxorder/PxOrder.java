// Stand-in for the PxOrder service class of the generated PayEx PxOrder web-service client (made from
// PayEx's WSDL, which is not part of this tree). Only its place is used: the driver loads
// "pxorder.wsdl" next to it, the stand-in service description with PayEx's addresses.

package com.payex.external.pxorder;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;

/** The PayEx PxOrder service. */
public class PxOrder extends Service {

    public static final String NAMESPACE = "http://external.payex.com/PxOrder/";

    public PxOrder(URL wsdlDocumentLocation, QName serviceName) {
        super(wsdlDocumentLocation, serviceName);
    }
}
