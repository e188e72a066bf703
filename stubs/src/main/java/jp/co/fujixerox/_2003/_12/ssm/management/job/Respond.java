// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.job type Respond, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.job;

public class Respond
{
    private java.util.List<Object> deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations = new java.util.ArrayList<>();

    public Respond()
    {
    }

    public java.util.List<Object> getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations()
    {
        return deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations;
    }
}
