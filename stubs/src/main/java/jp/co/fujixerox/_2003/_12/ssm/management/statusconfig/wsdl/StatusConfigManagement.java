// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl type StatusConfigManagement, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl;

public class StatusConfigManagement
{

    public StatusConfigManagement()
    {
    }

    public StatusConfigManagement(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl.StatusConfigPortType getStatusConfigManagementPort(jakarta.xml.ws.soap.AddressingFeature arg0)
    {
        return null;
    }

    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
