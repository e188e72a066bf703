// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type MFPCoreWSSoap, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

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
}
