// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.csv type ListCsvResponse, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2007._07.ssm.management.csv;

public class ListCsvResponse
{

    public ListCsvResponse()
    {
    }

    public static class PropDescription
    {
        private String version;

        public PropDescription()
        {
        }

        public String getVersion()
        {
            return version;
        }
    }

    public static class Service
    {
        private String description;
        private java.lang.String descriptionUrl;
        private Object index;
        private java.lang.String name;
        private jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse.PropDescription propDescription;
        private jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse.StartTiming startTiming;
        private Object uRL;
        private java.lang.String vendorName;

        public Service()
        {
        }

        public String getDescription()
        {
            return description;
        }

        public java.lang.String getDescriptionUrl()
        {
            return descriptionUrl;
        }

        public Object getIndex()
        {
            return index;
        }

        public java.lang.String getName()
        {
            return name;
        }

        public jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse.PropDescription getPropDescription()
        {
            return propDescription;
        }

        public jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse.StartTiming getStartTiming()
        {
            return startTiming;
        }

        public Object getURL()
        {
            return uRL;
        }

        public java.lang.String getVendorName()
        {
            return vendorName;
        }
    }

    public static class StartTiming
    {
        private java.util.List<Object> timings = new java.util.ArrayList<>();

        public StartTiming()
        {
        }

        public java.util.List<Object> getTimings()
        {
            return timings;
        }
    }
}
