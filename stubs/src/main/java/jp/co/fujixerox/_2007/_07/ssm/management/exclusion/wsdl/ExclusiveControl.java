// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl type ExclusiveControl, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl;

public class ExclusiveControl
{
    private jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusionPortType exclusiveControPort;

    public ExclusiveControl()
    {
    }

    public ExclusiveControl(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusionPortType getExclusiveControPort()
    {
        return exclusiveControPort;
    }

    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
