// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type ScanJobTicket, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class ScanJobTicket
{
    private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobDescription jobDescription;

    public ScanJobTicket()
    {
    }

    public void setJobDescription(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobDescription value)
    {
        this.jobDescription = value;
    }

    public static class JobDescription
    {
        private String jobName;

        public JobDescription()
        {
        }

        public void setJobName(String value)
        {
            this.jobName = value;
        }
    }

    public static class JobProcessing
    {

        public JobProcessing()
        {
        }

        public static class Input
        {
            private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageSettings imageSettings;

            public Input()
            {
            }

            public void setImageSettings(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageSettings value)
            {
                this.imageSettings = value;
            }

            public static class ImageOptions
            {

                public ImageOptions()
                {
                }
            }

            public static class ImageSettings
            {
                private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting compressionQualitySetting;

                public ImageSettings()
                {
                }

                public void setCompressionQualitySetting(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageSettings.CompressionQualitySetting value)
                {
                    this.compressionQualitySetting = value;
                }

                public static class CompressionQualitySetting
                {
                    private String compressionCompatibility;
                    private String compressionQuality;

                    public CompressionQualitySetting()
                    {
                    }

                    public void setCompressionCompatibility(String value)
                    {
                        this.compressionCompatibility = value;
                    }

                    public void setCompressionQuality(String value)
                    {
                        this.compressionQuality = value;
                    }
                }
            }

            public static class LayoutAdjustment
            {
                private com.xerox.schemas.enterprise.eipjobmodel._1.CTEdgeErase inputEdgeErase;
                private String inputOrientation;

                public LayoutAdjustment()
                {
                }

                public void setInputEdgeErase(com.xerox.schemas.enterprise.eipjobmodel._1.CTEdgeErase value)
                {
                    this.inputEdgeErase = value;
                }

                public void setInputOrientation(String value)
                {
                    this.inputOrientation = value;
                }
            }
        }

        public static class Output
        {

            public Output()
            {
            }
        }
    }
}
