// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobcap._1 type Input, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobcap._1;

public class Input
{
    public static final Input ScannerColorModeCapabilities = new Input();
    public static final Input ScannerResolution = new Input();
    public static final Input SidesCapabilities = new Input();
    public static final Input ScannerMediaSize = new Input();
    public static final Input ScannerColorModeSupported = new Input();
    public static final Input ScannerResolutionSupported = new Input();
    public static final Input SidesSupported = new Input();
    public static final Input MaxMediaSize = new Input();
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

    public static class MaxMediaSize
    {
        private java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize.MediaSizeCol> mediaSizeCol = new java.util.ArrayList<>();

        public MaxMediaSize()
        {
        }

        public java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MinMediaSize.MediaSizeCol> getMediaSizeCol()
        {
            return mediaSizeCol;
        }
    }

    public static class MinMediaSize
    {
        private java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol> mediaSizeCol = new java.util.ArrayList<>();

        public MinMediaSize()
        {
        }

        public java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSizeCol> getMediaSizeCol()
        {
            return mediaSizeCol;
        }
    }

    public static class ScannerColorModeCapabilities
    {
        private Object scannerColorModeSupported;

        public ScannerColorModeCapabilities()
        {
        }

        public Object getScannerColorModeSupported()
        {
            return scannerColorModeSupported;
        }
    }

    public static class ScannerMediaSize
    {
        private com.xerox.schemas.enterprise.eipjobcap._1.Input.MaxMediaSize maxMediaSize;
        private com.xerox.schemas.enterprise.eipjobcap._1.Input.MinMediaSize minMediaSize;

        public ScannerMediaSize()
        {
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.Input.MaxMediaSize getMaxMediaSize()
        {
            return maxMediaSize;
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.Input.MinMediaSize getMinMediaSize()
        {
            return minMediaSize;
        }

        public static class MaxMediaSize
        {

            public MaxMediaSize()
            {
            }

            public static class MediaSize
            {
                private Object xDimension;
                private Object yDimension;

                public MediaSize()
                {
                }

                public Object getXDimension()
                {
                    return xDimension;
                }

                public Object getYDimension()
                {
                    return yDimension;
                }
            }

            public static class MediaSizeCol
            {
                private Object feedOrientation;
                private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSize mediaSize;

                public MediaSizeCol()
                {
                }

                public Object getFeedOrientation()
                {
                    return feedOrientation;
                }

                public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSize getMediaSize()
                {
                    return mediaSize;
                }
            }
        }

        public static class MinMediaSize
        {

            public MinMediaSize()
            {
            }

            public static class MediaSizeCol
            {
                private com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSize mediaSize;

                public MediaSizeCol()
                {
                }

                public com.xerox.schemas.enterprise.eipjobcap._1.Input.ScannerMediaSize.MaxMediaSize.MediaSize getMediaSize()
                {
                    return mediaSize;
                }
            }
        }
    }

    public static class ScannerResolution
    {
        private Object scannerResolutionSupported;

        public ScannerResolution()
        {
        }

        public Object getScannerResolutionSupported()
        {
            return scannerResolutionSupported;
        }
    }

    public static class SidesCapabilities
    {
        private Object sidesSupported;

        public SidesCapabilities()
        {
        }

        public Object getSidesSupported()
        {
            return sidesSupported;
        }
    }
}
