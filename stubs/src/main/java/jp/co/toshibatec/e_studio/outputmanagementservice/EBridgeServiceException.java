// Stand-in for the vendor's jp.co.toshibatec.e_studio.outputmanagementservice type EBridgeServiceException, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.outputmanagementservice;

@jakarta.xml.ws.WebFault(name = "EBridgeServiceException", targetNamespace = "http://www.toshibatec.co.jp/e-STUDIO/common/exception")
public class EBridgeServiceException extends java.lang.Exception
{
    private jp.co.toshibatec.e_studio.common.exception.EBridgeServiceExceptionType faultInfo;
    private java.lang.String message;

    public EBridgeServiceException()
    {
    }

    public EBridgeServiceException(String arg0, jp.co.toshibatec.e_studio.common.exception.EBridgeServiceExceptionType arg1)
    {
        super(arg0);
        this.message = arg0;
        this.faultInfo = arg1;
    }

    public jp.co.toshibatec.e_studio.common.exception.EBridgeServiceExceptionType getFaultInfo()
    {
        return faultInfo;
    }

    public java.lang.String getMessage()
    {
        return message;
    }
}
