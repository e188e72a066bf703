// Stand-in for the PxClient service class of the generated PayEx PxClient web-service client (made from
// PayEx's WSDL, which is not part of this tree). Only its place is used: the driver loads
// "pxclient.wsdl" next to it, the stand-in service description with PayEx's addresses.

package com.payex.external.pxclient;

import java.net.URL;

import javax.xml.namespace.QName;

import jakarta.xml.ws.Service;

/** The PayEx PxClient service. */
public class PxClient extends Service {

    public static final String NAMESPACE = "http://external.payex.com/PxClient/";

    public PxClient(URL wsdlDocumentLocation, QName serviceName) {
        super(wsdlDocumentLocation, serviceName);
    }
}
