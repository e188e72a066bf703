// Stand-in for the vendor's jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration type ODCAServiceType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration;

@jakarta.jws.WebService(name = "ODCAServiceType", targetNamespace = "http://www.toshibatec.co.jp/e_studio/deviceservice/deviceconfiguration")
public interface ODCAServiceType
{

    String getSupportVersion();

    void setSupportVersion(String arg0);
}
