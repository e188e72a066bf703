// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl type XCPPluginManagement, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl;

public class XCPPluginManagement
{
    private jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.XCPPluginPortType xCPPluginManagementPort;

    public XCPPluginManagement()
    {
    }

    public XCPPluginManagement(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.XCPPluginPortType getXCPPluginManagementPort()
    {
        return xCPPluginManagementPort;
    }

    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
