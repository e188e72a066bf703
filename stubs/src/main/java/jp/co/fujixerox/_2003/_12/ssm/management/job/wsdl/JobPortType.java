// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.job.wsdl type JobPortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.job.wsdl;

@jakarta.jws.WebService(name = "JobPortType", targetNamespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/job/wsdl")
public interface JobPortType
{

    java.util.List<jp.co.fujixerox._2003._12.ssm.management.job.JobInfo> getJobList(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7);
}
