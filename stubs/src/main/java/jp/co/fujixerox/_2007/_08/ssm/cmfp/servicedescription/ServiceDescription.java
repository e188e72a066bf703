// Stand-in for the vendor's jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription type ServiceDescription, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription;

public class ServiceDescription
{
    private java.util.List<jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.Mlstring> descriptions = new java.util.ArrayList<>();
    private java.util.List<jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.Mlstring> iconLabels = new java.util.ArrayList<>();

    public ServiceDescription()
    {
    }

    public java.util.List<jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.Mlstring> getDescriptions()
    {
        return descriptions;
    }

    public java.util.List<jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.Mlstring> getIconLabels()
    {
        return iconLabels;
    }
}
