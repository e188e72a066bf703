// Stand-in for the vendor's jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl type XCPPluginPortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl;

@jakarta.jws.WebService(name = "XCPPluginPortType", targetNamespace = "http://www.fujixerox.co.jp/2011/01/ssm/management/xcp/wsdl")
public interface XCPPluginPortType
{

    Boolean stopXCPPlugin(String arg0) throws jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault;

    Boolean startXCPPlugin(String arg0) throws jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault;

    jp.co.fujixerox._2011._01.ssm.management.xcp.AddXCPPluginResponse addXCPPlugin(jp.co.fujixerox._2011._01.ssm.management.xcp.AddXCPPlugin arg0, byte[] arg1) throws jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault;

    jp.co.fujixerox._2011._01.ssm.management.xcp.SetXCPPluginResponse setXCPPlugin(jp.co.fujixerox._2011._01.ssm.management.xcp.SetXCPPlugin arg0, byte[] arg1) throws jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault;

    void deleteXCPPlugin(String arg0) throws jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault;

    java.util.List<jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation> getXCPPlugin(Object arg0, java.util.List<java.lang.String> arg1, Object arg2) throws jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.Fault;
}
