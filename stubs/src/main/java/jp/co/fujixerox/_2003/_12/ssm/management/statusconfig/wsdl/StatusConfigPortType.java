// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl type StatusConfigPortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.statusconfig.wsdl;

@jakarta.jws.WebService(name = "StatusConfigPortType", targetNamespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/statusconfig/wsdl")
public interface StatusConfigPortType
{

    void getAttribute(jakarta.xml.ws.Holder<java.util.List<jp.co.fujixerox._2003._12.ssm.management.statusconfig.ConfigObject>> arg0);

    jp.co.fujixerox._2003._12.ssm.management.statusconfig.SetAttributeResult setAttribute(java.util.List<jp.co.fujixerox._2003._12.ssm.management.statusconfig.ConfigObject> arg0);
}
