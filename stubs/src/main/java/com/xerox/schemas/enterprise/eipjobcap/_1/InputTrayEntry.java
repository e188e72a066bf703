// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobcap._1 type InputTrayEntry, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobcap._1;

public class InputTrayEntry
{

    public InputTrayEntry()
    {
    }

    public static class MediaCollectionSupported
    {
        private java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.InputTrayEntry.MediaCollectionSupported.MediaSizeSupported> mediaSizeSupported = new java.util.ArrayList<>();

        public MediaCollectionSupported()
        {
        }

        public java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.InputTrayEntry.MediaCollectionSupported.MediaSizeSupported> getMediaSizeSupported()
        {
            return mediaSizeSupported;
        }

        public static class MediaSizeSupported
        {
            private com.xerox.schemas.enterprise.eipjobcap._1.InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.XDimensionSupported xDimensionSupported;
            private com.xerox.schemas.enterprise.eipjobcap._1.InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.YDimensionSupported yDimensionSupported;

            public MediaSizeSupported()
            {
            }

            public com.xerox.schemas.enterprise.eipjobcap._1.InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.XDimensionSupported getXDimensionSupported()
            {
                return xDimensionSupported;
            }

            public com.xerox.schemas.enterprise.eipjobcap._1.InputTrayEntry.MediaCollectionSupported.MediaSizeSupported.YDimensionSupported getYDimensionSupported()
            {
                return yDimensionSupported;
            }

            /**
             * XDimensionSupported and YDimensionSupported have empty bodies in this stub and carry
             * no values, and InputTrayEntry itself has no fields.
             */
            public static class XDimensionSupported
            {

                public XDimensionSupported()
                {
                }
            }

            public static class YDimensionSupported
            {

                public YDimensionSupported()
                {
                }
            }
        }
    }
}
