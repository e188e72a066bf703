// Stand-in for the vendor's jp.co.toshibatec.e_studio.outputmanagementservice type OutputManagementService, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.outputmanagementservice;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class OutputManagementService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService";

    public OutputManagementService()
    {
        super(null, new QName(NAMESPACE, "OutputManagementService"));
    }

    public OutputManagementService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType getOutputManagementServicePort()
    {
        return getPort(new QName(NAMESPACE, "OutputManagementServicePort"), jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType.class);
    }
}
