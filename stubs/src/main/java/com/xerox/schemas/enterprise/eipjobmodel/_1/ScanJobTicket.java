// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobmodel._1 type ScanJobTicket, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobmodel._1;

public class ScanJobTicket
{
    private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing jobProcessing;
    private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobDescription jobDescription;

    public ScanJobTicket()
    {
    }

    public com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing getJobProcessing()
    {
        return jobProcessing;
    }

    public void setJobProcessing(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing value)
    {
        this.jobProcessing = value;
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
        private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input input;
        private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Output output;

        public JobProcessing()
        {
        }

        public com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input getInput()
        {
            return input;
        }

        public void setInput(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input value)
        {
            this.input = value;
        }

        public com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Output getOutput()
        {
            return output;
        }

        public void setOutput(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Output value)
        {
            this.output = value;
        }

        public static class Input
        {
            private String colorMode;
            private String sides;
            private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageOptions imageOptions;
            private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.LayoutAdjustment layoutAdjustment;
            private com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageSettings imageSettings;

            public Input()
            {
            }

            public String getColorMode()
            {
                return colorMode;
            }

            public void setColorMode(String value)
            {
                this.colorMode = value;
            }

            public String getSides()
            {
                return sides;
            }

            public void setSides(String value)
            {
                this.sides = value;
            }

            public com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageOptions getImageOptions()
            {
                return imageOptions;
            }

            public void setImageOptions(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageOptions value)
            {
                this.imageOptions = value;
            }

            public com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.LayoutAdjustment getLayoutAdjustment()
            {
                return layoutAdjustment;
            }

            public void setLayoutAdjustment(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.LayoutAdjustment value)
            {
                this.layoutAdjustment = value;
            }

            public void setImageSettings(com.xerox.schemas.enterprise.eipjobmodel._1.ScanJobTicket.JobProcessing.Input.ImageSettings value)
            {
                this.imageSettings = value;
            }

            public static class ImageOptions
            {
                private String resolution;

                public ImageOptions()
                {
                }

                public String getResolution()
                {
                    return resolution;
                }

                public void setResolution(String value)
                {
                    this.resolution = value;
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
                private com.xerox.schemas.enterprise.eipjobmodel._1.CTInputMediaSize inputMediaSize;
                private com.xerox.schemas.enterprise.eipjobmodel._1.CTEdgeErase inputEdgeErase;
                private String inputOrientation;

                public LayoutAdjustment()
                {
                }

                public com.xerox.schemas.enterprise.eipjobmodel._1.CTInputMediaSize getInputMediaSize()
                {
                    return inputMediaSize;
                }

                public void setInputMediaSize(com.xerox.schemas.enterprise.eipjobmodel._1.CTInputMediaSize value)
                {
                    this.inputMediaSize = value;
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
            private com.xerox.schemas.enterprise.eipjobmodel._1.CTDestination destination;

            public Output()
            {
            }

            public com.xerox.schemas.enterprise.eipjobmodel._1.CTDestination getDestination()
            {
                return destination;
            }

            public void setDestination(com.xerox.schemas.enterprise.eipjobmodel._1.CTDestination value)
            {
                this.destination = value;
            }
        }
    }
}
