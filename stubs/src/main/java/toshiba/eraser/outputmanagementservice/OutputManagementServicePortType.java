// Stand-in for the vendor's toshiba.eraser.outputmanagementservice type OutputManagementServicePortType, which no package registry serves.
// It holds only the members this project calls.

package toshiba.eraser.outputmanagementservice;

@jakarta.jws.WebService(name = "OutputManagementServicePortType", targetNamespace = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService")
public interface OutputManagementServicePortType
{

    toshiba.eraser.common.SessionTokenType login(toshiba.eraser.userservice.userauthentication.UserAuthenticationType arg0) throws toshiba.eraser.outputmanagementservice.EBridgeServiceException;

    void logout(toshiba.eraser.common.SessionTokenType arg0) throws toshiba.eraser.outputmanagementservice.EBridgeServiceException;

    toshiba.eraser.common.DeviceBasicInfoType getBasicDeviceInfo(toshiba.eraser.common.SessionTokenType arg0) throws toshiba.eraser.outputmanagementservice.EBridgeServiceException;

    int getEraseCount(String arg0, String arg1, toshiba.eraser.common.SessionTokenType arg2) throws toshiba.eraser.outputmanagementservice.EBridgeServiceException;

    int getReuseCount(String arg0, String arg1, toshiba.eraser.common.SessionTokenType arg2) throws toshiba.eraser.outputmanagementservice.EBridgeServiceException;

    int getRejectCount(String arg0, String arg1, toshiba.eraser.common.SessionTokenType arg2) throws toshiba.eraser.outputmanagementservice.EBridgeServiceException;
}
