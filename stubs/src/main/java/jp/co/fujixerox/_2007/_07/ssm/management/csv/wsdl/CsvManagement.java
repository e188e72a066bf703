// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv.wsdl type CsvManagement, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv.wsdl;

public class CsvManagement
{

    public CsvManagement()
    {
    }

    public CsvManagement(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public jp.co.fujixerox._2007._07.ssm.management.csv.wsdl.CsvPortType getCsvManagementPort(jakarta.xml.ws.soap.AddressingFeature arg0)
    {
        return null;
    }

    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
