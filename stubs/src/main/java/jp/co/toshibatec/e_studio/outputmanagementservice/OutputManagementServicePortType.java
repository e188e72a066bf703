// Stand-in for the vendor's jp.co.toshibatec.e_studio.outputmanagementservice type OutputManagementServicePortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.outputmanagementservice;

/**
 * Declares the output management SOAP operations that OutputManagementService turns into a CXF
 * client proxy. The interface has no SOAPBinding annotation, so it uses JAX-WS's default
 * document/literal wrapped style, unlike the bare EventServicePortType. A declared fault reaches
 * the caller as EBridgeServiceException. login returns a SessionTokenType, and that is the type
 * each other operation takes as its last argument, except loginMDS and logoutMDS, which take none.
 */
@jakarta.jws.WebService(name = "OutputManagementServicePortType", targetNamespace = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService")
public interface OutputManagementServicePortType
{

    /**
     * CXF records each WebMethod action on its operation. OutputManagementService's interceptor
     * reads that action before the handlers run and writes it, quoted, into the SOAPAction header
     * after they finish. Changing one of these strings changes what the device receives for that
     * call.
     */
    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/login")
    jp.co.toshibatec.e_studio.common.SessionTokenType login(jp.co.toshibatec.e_studio.userservice.userauthentication.UserAuthenticationType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    /**
     * Takes the token that login returned and gives back nothing, so a failure shows up only as
     * the thrown exception.
     */
    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/logout")
    void logout(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getBasicDeviceInfo")
    jp.co.toshibatec.e_studio.common.DeviceBasicInfoType getBasicDeviceInfo(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getAllStandardSoftwareInfo")
    jp.co.toshibatec.e_studio.deviceservice.deviceinfo.SoftwareListType getAllStandardSoftwareInfo(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    /**
     * loginMDSToken, remoteMDSSessionStart and loginMDS all return LoginMDSResponseType. Only
     * loginMDS and logoutMDS take no session token.
     */
    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/loginMDSToken")
    jp.co.toshibatec.e_studio.userservice.userauthentication.LoginMDSResponseType loginMDSToken(jp.co.toshibatec.e_studio.common.MDSUserInfoType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/setAllQuota")
    jp.co.toshibatec.e_studio.common.OperationResultType setAllQuota(jp.co.toshibatec.e_studio.userservice.OwnerType arg0, jp.co.toshibatec.e_studio.common.QuotaCategoryType arg1, jp.co.toshibatec.e_studio.common.SessionTokenType arg2) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/setQuotaManagementSetting")
    jp.co.toshibatec.e_studio.common.OperationResultType setQuotaManagementSetting(jp.co.toshibatec.e_studio.common.QuotaManagementSettingType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getLog")
    jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.LogType getLog(java.util.List<jp.co.toshibatec.e_studio.common.LogNameType> arg0, jp.co.toshibatec.e_studio.deviceservice.devicerecord.FilterListType arg1, jp.co.toshibatec.e_studio.deviceservice.devicerecord.PagingFilterType arg2, jp.co.toshibatec.e_studio.common.SessionTokenType arg3) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/unsubscribeUserEvent")
    jp.co.toshibatec.e_studio.common.OperationResultType unsubscribeUserEvent(jp.co.toshibatec.e_studio.eventservice.UserEventNameListType arg0, jp.co.toshibatec.e_studio.common.AddressListType arg1, jp.co.toshibatec.e_studio.common.SessionTokenType arg2) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/subscribeUserEvent")
    jp.co.toshibatec.e_studio.common.OperationResultType subscribeUserEvent(jp.co.toshibatec.e_studio.eventservice.UserEventNameListType arg0, jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType arg1, jp.co.toshibatec.e_studio.common.SessionTokenType arg2) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getAllUserEventSubscriptionInfo")
    java.util.List<jp.co.toshibatec.e_studio.eventservice.UserEventListSubscriptionInfoType> getAllUserEventSubscriptionInfo(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/renewUserEventSubscription")
    jp.co.toshibatec.e_studio.common.OperationResultType renewUserEventSubscription(Object arg0, jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType arg1, jp.co.toshibatec.e_studio.common.SessionTokenType arg2) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/subscribeCredentialEvent")
    jp.co.toshibatec.e_studio.common.OperationResultType subscribeCredentialEvent(jp.co.toshibatec.e_studio.common.StringListType arg0, jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType arg1, jp.co.toshibatec.e_studio.common.SessionTokenType arg2) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/renewCredentialEventSubscription")
    jp.co.toshibatec.e_studio.common.OperationResultType renewCredentialEventSubscription(jp.co.toshibatec.e_studio.common.StringListType arg0, jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType arg1, jp.co.toshibatec.e_studio.common.SessionTokenType arg2) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/unsubscribeCredentialEvent")
    jp.co.toshibatec.e_studio.common.OperationResultType unsubscribeCredentialEvent(jp.co.toshibatec.e_studio.common.StringListType arg0, jp.co.toshibatec.e_studio.common.AddressListType arg1, jp.co.toshibatec.e_studio.common.SessionTokenType arg2) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getAllCredentialEventSubscriptionInfo")
    java.util.List<jp.co.toshibatec.e_studio.eventservice.CredentialEventListSubscriptionInfoType> getAllCredentialEventSubscriptionInfo(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getAllWorkflowEventSubscriptionInfo")
    java.util.List<jp.co.toshibatec.e_studio.eventservice.WorkflowEventListSubscriptionInfoType> getAllWorkflowEventSubscriptionInfo(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    /**
     * The workflow subscribe and renew calls take the workflow id as a String in third place, but
     * unsubscribe types that argument as Object.
     */
    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/unsubscribeWorkflowEvent")
    jp.co.toshibatec.e_studio.common.OperationResultType unsubscribeWorkflowEvent(jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameListType arg0, jp.co.toshibatec.e_studio.common.AddressListType arg1, Object arg2, jp.co.toshibatec.e_studio.common.SessionTokenType arg3) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/subscribeWorkflowEvent")
    jp.co.toshibatec.e_studio.common.OperationResultType subscribeWorkflowEvent(jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameListType arg0, jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType arg1, String arg2, jp.co.toshibatec.e_studio.common.SessionTokenType arg3) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/renewWorkflowEventSubscription")
    jp.co.toshibatec.e_studio.common.OperationResultType renewWorkflowEventSubscription(jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameListType arg0, jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType arg1, String arg2, jp.co.toshibatec.e_studio.common.SessionTokenType arg3) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getRole")
    jp.co.toshibatec.e_studio.common.RoleSettingType getRole(String arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/deleteRole")
    jp.co.toshibatec.e_studio.common.OperationResultType deleteRole(String arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/createRole")
    jp.co.toshibatec.e_studio.common.OperationResultType createRole(jp.co.toshibatec.e_studio.common.RoleSettingType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/releaseScreen")
    jp.co.toshibatec.e_studio.common.OperationResultType releaseScreen(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/lockScreen")
    jp.co.toshibatec.e_studio.common.OperationResultType lockScreen(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/endWorkflow")
    jp.co.toshibatec.e_studio.common.OperationResultType endWorkflow(String arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getMDSSetting")
    jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.MDSSettingType getMDSSetting(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/setMDSSetting")
    jp.co.toshibatec.e_studio.common.OperationResultType setMDSSetting(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.MDSSettingType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getApplicationEnvironmentSetting")
    Object getApplicationEnvironmentSetting(String arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/setApplicationEnvironmentSetting")
    jp.co.toshibatec.e_studio.common.OperationResultType setApplicationEnvironmentSetting(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.EWBEnvironmentSettingType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getNetworkSetting")
    java.util.List<jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AbstractNetworkSettingType> getNetworkSetting(jp.co.toshibatec.e_studio.common.StringListType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/setNetworkSetting")
    jp.co.toshibatec.e_studio.common.OperationResultType setNetworkSetting(java.util.List<jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AbstractNetworkSettingType> arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getSecuritySetting")
    Object getSecuritySetting(String arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/setSecuritySetting")
    void setSecuritySetting(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.AuthenticationSettingType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/selectScreen")
    void selectScreen(String arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/changeEWBURL")
    jp.co.toshibatec.e_studio.common.OperationResultType changeEWBURL(String arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getEnergySaveSetting")
    jp.co.toshibatec.e_studio.outputmanagementservice.EnergySaveSetting getEnergySaveSetting(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/remoteMDSSessionStart")
    jp.co.toshibatec.e_studio.userservice.userauthentication.LoginMDSResponseType remoteMDSSessionStart(jp.co.toshibatec.e_studio.common.MDSUserInfoType arg0, String arg1, boolean arg2, jp.co.toshibatec.e_studio.common.SessionTokenType arg3) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/getPanelManagementSetting")
    jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.PanelManagementSettingType getPanelManagementSetting(jp.co.toshibatec.e_studio.common.SessionTokenType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/setPanelManagementSetting")
    jp.co.toshibatec.e_studio.common.OperationResultType setPanelManagementSetting(jp.co.toshibatec.e_studio.deviceservice.deviceconfiguration.PanelManagementSettingType arg0, jp.co.toshibatec.e_studio.common.SessionTokenType arg1) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    /**
     * Like login, this call takes no session token argument.
     */
    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/loginMDS")
    jp.co.toshibatec.e_studio.userservice.userauthentication.LoginMDSResponseType loginMDS(jp.co.toshibatec.e_studio.common.MDSUserInfoType arg0) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/logoutMDS")
    jp.co.toshibatec.e_studio.common.OperationResultType logoutMDS() throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

    @jakarta.jws.WebMethod(action = "http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService/importRoleInfoFile")
    jp.co.toshibatec.e_studio.common.OperationResultType importRoleInfoFile(String arg0, jakarta.activation.DataHandler arg1, jp.co.toshibatec.e_studio.common.ImportMethodNameType arg2, jp.co.toshibatec.e_studio.common.SessionTokenType arg3) throws jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;
}
