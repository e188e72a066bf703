// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.job type JobInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.job;

public class JobInfo
{
    private java.lang.String completeTime;
    private java.util.List<Object> deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations = new java.util.ArrayList<>();
    private Object faultReason;
    private java.lang.String jobID;
    private Object startTime;
    private java.lang.String status;
    private String user;

    public JobInfo()
    {
    }

    public java.lang.String getCompleteTime()
    {
        return completeTime;
    }

    public java.util.List<Object> getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations()
    {
        return deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations;
    }

    public Object getFaultReason()
    {
        return faultReason;
    }

    public java.lang.String getJobID()
    {
        return jobID;
    }

    public Object getStartTime()
    {
        return startTime;
    }

    public java.lang.String getStatus()
    {
        return status;
    }

    public String getUser()
    {
        return user;
    }

    public static class AccountingInformation
    {
        private java.util.List<org.w3c.dom.Element> anies = new java.util.ArrayList<>();

        public AccountingInformation()
        {
        }

        public java.util.List<org.w3c.dom.Element> getAnies()
        {
            return anies;
        }
    }

    public static class DeviceJobInformation
    {
        private java.util.List<org.w3c.dom.Element> anies = new java.util.ArrayList<>();

        public DeviceJobInformation()
        {
        }

        public java.util.List<org.w3c.dom.Element> getAnies()
        {
            return anies;
        }
    }

    public static class NetDestinationInformation
    {
        private java.util.List<org.w3c.dom.Element> anies = new java.util.ArrayList<>();

        public NetDestinationInformation()
        {
        }

        public java.util.List<org.w3c.dom.Element> getAnies()
        {
            return anies;
        }
    }

    public static class PrintMediumDetailInformation
    {
        private java.util.List<org.w3c.dom.Element> anies = new java.util.ArrayList<>();

        public PrintMediumDetailInformation()
        {
        }

        public java.util.List<org.w3c.dom.Element> getAnies()
        {
            return anies;
        }
    }

    public static class PrintMediumInformation
    {
        private java.util.List<org.w3c.dom.Element> anies = new java.util.ArrayList<>();

        public PrintMediumInformation()
        {
        }

        public java.util.List<org.w3c.dom.Element> getAnies()
        {
            return anies;
        }
    }

    public static class ScanImageDetailInformation
    {
        private java.util.List<org.w3c.dom.Element> anies = new java.util.ArrayList<>();

        public ScanImageDetailInformation()
        {
        }

        public java.util.List<org.w3c.dom.Element> getAnies()
        {
            return anies;
        }
    }
}
