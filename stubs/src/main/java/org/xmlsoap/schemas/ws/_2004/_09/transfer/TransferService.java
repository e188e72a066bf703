// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._09.transfer type TransferService, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._09.transfer;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces and the stand-in
 * description "TransferService.wsdl" beside this class (SOAP 1.2). */
public class TransferService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/09/transfer";

    public TransferService()
    {
        super(TransferService.class.getResource("TransferService.wsdl"), new QName(NAMESPACE, "TransferService"));
    }

    public TransferService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }
}
