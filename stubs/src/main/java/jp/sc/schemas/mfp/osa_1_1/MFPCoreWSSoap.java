// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type MFPCoreWSSoap, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

// The header type, the job status details and an event's details and job results are named nowhere in the operations,
// so JAXB is told of them here.
@jakarta.xml.bind.annotation.XmlSeeAlso({SECURITYSOAPHEADERTYPE.class, JOBSTATUSDETAILSSCANNEDTYPE.class, DETAILSONJOBSTARTEDTYPE.class,
        DETAILSONJOBCOMPLETEDTYPE.class, DETAILSONUSERLOGOUTTYPE.class, DETAILSONSYSTEMERRORTYPE.class, JOBRESULTSCOPYTYPE.class,
        JOBRESULTSSCANTYPE.class, JOBRESULTSPRINTTYPE.class, JOBRESULTSDOCFILINGTYPE.class})
@jakarta.jws.soap.SOAPBinding(parameterStyle = jakarta.jws.soap.SOAPBinding.ParameterStyle.BARE)
@jakarta.jws.WebService(name = "MFPCoreWSSoap", targetNamespace = "urn:schemas-sc-jp:mfp:osa-1-1")
public interface MFPCoreWSSoap
{

    jp.sc.schemas.mfp.osa_1_1.SubscribeResponse subscribe(jp.sc.schemas.mfp.osa_1_1.Subscribe arg0);

    jp.sc.schemas.mfp.osa_1_1.EnableDeviceResponse enableDevice(jp.sc.schemas.mfp.osa_1_1.EnableDevice arg0);

    jp.sc.schemas.mfp.osa_1_1.ShowScreenResponse showScreen(jp.sc.schemas.mfp.osa_1_1.ShowScreen arg0);

    jp.sc.schemas.mfp.osa_1_1.CancelJobResponse cancelJob(jp.sc.schemas.mfp.osa_1_1.CancelJob arg0);

    jp.sc.schemas.mfp.osa_1_1.GetJobResultsResponse getJobResults(jp.sc.schemas.mfp.osa_1_1.GetJobResults arg0);

    jp.sc.schemas.mfp.osa_1_1.GetDeviceSettingsResponse getDeviceSettings(jp.sc.schemas.mfp.osa_1_1.GetDeviceSettings arg0);

    jp.sc.schemas.mfp.osa_1_1.GetJobSettableElementsResponse getJobSettableElements(jp.sc.schemas.mfp.osa_1_1.GetJobSettableElements arg0);

    jp.sc.schemas.mfp.osa_1_1.CreateJobResponse createJob(jp.sc.schemas.mfp.osa_1_1.CreateJob arg0);

    jp.sc.schemas.mfp.osa_1_1.ExecuteJobResponse executeJob(jp.sc.schemas.mfp.osa_1_1.ExecuteJob arg0);

    jp.sc.schemas.mfp.osa_1_1.NotifyReadEndResponse notifyReadEnd(jp.sc.schemas.mfp.osa_1_1.NotifyReadEnd arg0);

    jp.sc.schemas.mfp.osa_1_1.GetJobStatusResponse getJobStatus(jp.sc.schemas.mfp.osa_1_1.GetJobStatus arg0);

    jp.sc.schemas.mfp.osa_1_1.CloseJobResponse closeJob(jp.sc.schemas.mfp.osa_1_1.CloseJob arg0);

    jp.sc.schemas.mfp.osa_1_1.SetJobElementsResponse setJobElements(jp.sc.schemas.mfp.osa_1_1.SetJobElements arg0);

    // Operations the device calls on the server (served by the server's SoapInbound).

    jp.sc.schemas.mfp.osa_1_1.HelloResponse hello(jp.sc.schemas.mfp.osa_1_1.Hello arg0);

    jp.sc.schemas.mfp.osa_1_1.AuthenticateResponse authenticate(jp.sc.schemas.mfp.osa_1_1.Authenticate arg0);

    jp.sc.schemas.mfp.osa_1_1.EventResponse event(jp.sc.schemas.mfp.osa_1_1.Event arg0);

    jp.sc.schemas.mfp.osa_1_1.AuthorizeResponse authorize(jp.sc.schemas.mfp.osa_1_1.Authorize arg0);

    jp.sc.schemas.mfp.osa_1_1.GetUserInfoResponse getUserInfo(jp.sc.schemas.mfp.osa_1_1.GetUserInfo arg0);

    jp.sc.schemas.mfp.osa_1_1.AliveResponse alive(jp.sc.schemas.mfp.osa_1_1.Alive arg0);

    jp.sc.schemas.mfp.osa_1_1.AuthorizeExResponse authorizeEx(jp.sc.schemas.mfp.osa_1_1.AuthorizeEx arg0);

    jp.sc.schemas.mfp.osa_1_1.NotifyUserCredentialsResponse notifyUserCredentials(jp.sc.schemas.mfp.osa_1_1.NotifyUserCredentials arg0);

    jp.sc.schemas.mfp.osa_1_1.SetDeviceContextResponse setDeviceContext(jp.sc.schemas.mfp.osa_1_1.SetDeviceContext arg0);

    jp.sc.schemas.mfp.osa_1_1.GetTotalCountersResponse getTotalCounters(jp.sc.schemas.mfp.osa_1_1.GetTotalCounters arg0);

    jp.sc.schemas.mfp.osa_1_1.GetLoginUserResponse getLoginUser(jp.sc.schemas.mfp.osa_1_1.GetLoginUser arg0);
}
