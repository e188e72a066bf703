// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type MFPCoreWS, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
@jakarta.xml.ws.WebServiceClient(name = "MFPCoreWS", targetNamespace = MFPCoreWS.NAMESPACE)
public class MFPCoreWS extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "urn:schemas-sc-jp:mfp:osa-1-1";

    public MFPCoreWS()
    {
        super(null, new QName(NAMESPACE, "MFPCoreWS"));
    }

    public MFPCoreWS(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap getMFPCoreWSSoap()
    {
        return getPort(new QName(NAMESPACE, "MFPCoreWSSoap"), jp.sc.schemas.mfp.osa_1_1.MFPCoreWSSoap.class);
    }
}
