// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobcap._1 type Input, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobcap._1;

/**
 * In this stub only the four top-level fields have setters, and every nested class has getters
 * alone. A new nested instance therefore returns null from its object getters and an empty list
 * from its list getters unless its fields are filled reflectively.
 */
public class Input
{
    private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerColorModeCapabilities scannerColorModeCapabilities;
    private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize scannerMediaSize;
    private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerResolution scannerResolution;
    private com.xerox.schemas.enterprise.eipjobcap._1.Input.SidesCapabilities sidesCapabilities;

    public Input()
    {
    }

    public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerColorModeCapabilities getScannerColorModeCapabilities()
    {
        return scannerColorModeCapabilities;
    }

    public void setScannerColorModeCapabilities(com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerColorModeCapabilities value)
    {
        this.scannerColorModeCapabilities = value;
    }

    public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize getScannerMediaSize()
    {
        return scannerMediaSize;
    }

    public void setScannerMediaSize(com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize value)
    {
        this.scannerMediaSize = value;
    }

    public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerResolution getScannerResolution()
    {
        return scannerResolution;
    }

    public void setScannerResolution(com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerResolution value)
    {
        this.scannerResolution = value;
    }

    public com.xerox.schemas.enterprise.eipjobcap._1.Input.SidesCapabilities getSidesCapabilities()
    {
        return sidesCapabilities;
    }

    public void setSidesCapabilities(com.xerox.schemas.enterprise.eipjobcap._1.Input.SidesCapabilities value)
    {
        this.sidesCapabilities = value;
    }

    public static class ScannerColorModeCapabilities
    {
        private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerColorModeCapabilities.ScannerColorModeSupported scannerColorModeSupported;

        public ScannerColorModeCapabilities()
        {
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerColorModeCapabilities.ScannerColorModeSupported getScannerColorModeSupported()
        {
            return scannerColorModeSupported;
        }

        public static class ScannerColorModeSupported
        {
            private java.util.List<String> allowedValue = new java.util.ArrayList<>();

            public ScannerColorModeSupported()
            {
            }

            public java.util.List<String> getAllowedValue()
            {
                return allowedValue;
            }
        }
    }

    public static class ScannerMediaSize
    {
        private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize maxMediaSize;
        private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize minMediaSize;

        public ScannerMediaSize()
        {
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize getMaxMediaSize()
        {
            return maxMediaSize;
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize getMinMediaSize()
        {
            return minMediaSize;
        }

        public static class MaxMediaSize
        {
            private java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol> mediaSizeCol = new java.util.ArrayList<>();

            public MaxMediaSize()
            {
            }

            public java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol> getMediaSizeCol()
            {
                return mediaSizeCol;
            }

            public static class MediaSizeCol
            {
                private String feedOrientation;
                private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol.MediaSize mediaSize;

                public MediaSizeCol()
                {
                }

                public String getFeedOrientation()
                {
                    return feedOrientation;
                }

                public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol.MediaSize getMediaSize()
                {
                    return mediaSize;
                }

                public static class MediaSize
                {
                    /**
                     * No setter fills xDimension or yDimension in this stub, so both read 0 unless
                     * the fields are set reflectively.
                     */
                    private int xDimension;
                    private int yDimension;

                    public MediaSize()
                    {
                    }

                    public int getXDimension()
                    {
                        return xDimension;
                    }

                    public int getYDimension()
                    {
                        return yDimension;
                    }
                }
            }
        }

        public static class MinMediaSize
        {
            private java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize.MediaSizeCol> mediaSizeCol = new java.util.ArrayList<>();

            public MinMediaSize()
            {
            }

            public java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize.MediaSizeCol> getMediaSizeCol()
            {
                return mediaSizeCol;
            }

            public static class MediaSizeCol
            {
                private String feedOrientation;
                private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize.MediaSizeCol.MediaSize mediaSize;

                public MediaSizeCol()
                {
                }

                public String getFeedOrientation()
                {
                    return feedOrientation;
                }

                public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize.MediaSizeCol.MediaSize getMediaSize()
                {
                    return mediaSize;
                }

                public static class MediaSize
                {
                    /**
                     * As in the MaxMediaSize variant, nothing in this stub sets these fields, so
                     * both getters return 0 unless the fields are filled reflectively.
                     */
                    private int xDimension;
                    private int yDimension;

                    public MediaSize()
                    {
                    }

                    public int getXDimension()
                    {
                        return xDimension;
                    }

                    public int getYDimension()
                    {
                        return yDimension;
                    }
                }
            }
        }
    }

    public static class ScannerResolution
    {
        private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerResolution.ScannerResolutionSupported scannerResolutionSupported;

        public ScannerResolution()
        {
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerResolution.ScannerResolutionSupported getScannerResolutionSupported()
        {
            return scannerResolutionSupported;
        }

        public static class ScannerResolutionSupported
        {
            private java.util.List<String> allowedValue = new java.util.ArrayList<>();

            public ScannerResolutionSupported()
            {
            }

            public java.util.List<String> getAllowedValue()
            {
                return allowedValue;
            }
        }
    }

    public static class SidesCapabilities
    {
        private com.xerox.schemas.enterprise.eipjobcap._1.Input.SidesCapabilities.SidesSupported sidesSupported;

        public SidesCapabilities()
        {
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.Input.SidesCapabilities.SidesSupported getSidesSupported()
        {
            return sidesSupported;
        }

        public static class SidesSupported
        {
            private java.util.List<String> allowedValue = new java.util.ArrayList<>();

            public SidesSupported()
            {
            }

            public java.util.List<String> getAllowedValue()
            {
                return allowedValue;
            }
        }
    }
}
