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
        private Object mediaSizeSupported;

        public MediaCollectionSupported()
        {
        }

        public Object getMediaSizeSupported()
        {
            return mediaSizeSupported;
        }

        public static class MediaSizeSupported
        {

            public MediaSizeSupported()
            {
            }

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
