// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl type JobLogPortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl;

@jakarta.jws.WebService(name = "JobLogPortType", targetNamespace = "http://www.fujixerox.co.jp/2003/12/ssm/management/joblog/wsdl")
public interface JobLogPortType
{

    jp.co.fujixerox._2003._12.ssm.management.joblog.JobLogInfo getJobLogInfo();

    java.util.List<jp.co.fujixerox._2003._12.ssm.management.job.JobInfo> getJobLog(java.math.BigInteger arg0);
}
