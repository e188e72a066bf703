// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.state.wsdl type ServiceStatePortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.state.wsdl;

@jakarta.jws.WebService(name = "ServiceStatePortType", targetNamespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/state/wsdl")
public interface ServiceStatePortType
{

    void operateService(java.math.BigInteger arg0, jp.co.fujixerox._2003._12.ssm.management.state.StateTypeEnum arg1);
}
