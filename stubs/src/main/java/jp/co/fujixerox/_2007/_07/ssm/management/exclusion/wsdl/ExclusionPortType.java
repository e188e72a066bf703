// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl type ExclusionPortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl;

@jakarta.jws.WebService(name = "ExclusionPortType", targetNamespace = "http://www.fujixerox.co.jp/2007/07/ssm/management/exclusion/wsdl")
public interface ExclusionPortType
{

    jp.co.fujixerox._2007._07.ssm.management.exclusion.ExclusiveContext createExclusiveContext(java.math.BigInteger arg0, boolean arg1);

    void releaseExclusiveContext(Object arg0);
}
