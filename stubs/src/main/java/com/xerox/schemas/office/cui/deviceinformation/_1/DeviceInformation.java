// Stand-in for the vendor's com.xerox.schemas.office.cui.deviceinformation._1 type DeviceInformation, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.office.cui.deviceinformation._1;

public class DeviceInformation
{
    private com.xerox.schemas.office.cui.deviceinformation._1.Device device;
    private com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.EIP eIP;
    private com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.Version version;

    public DeviceInformation()
    {
    }

    public com.xerox.schemas.office.cui.deviceinformation._1.Device getDevice()
    {
        return device;
    }

    public com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.EIP getEIP()
    {
        return eIP;
    }

    public com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.Version getVersion()
    {
        return version;
    }

    public static class EIP
    {
        private com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.EIP.EIPBrowsers eIPBrowsers;

        public EIP()
        {
        }

        public com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.EIP.EIPBrowsers getEIPBrowsers()
        {
            return eIPBrowsers;
        }

        public static class EIPBrowsers
        {
            private com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.EIP.EIPBrowsers.EIPBrowsersSupported eIPBrowsersSupported;

            public EIPBrowsers()
            {
            }

            public com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.EIP.EIPBrowsers.EIPBrowsersSupported getEIPBrowsersSupported()
            {
                return eIPBrowsersSupported;
            }

            public static class EIPBrowsersSupported
            {
                private java.util.List<String> eIPBrowserNameSupport = new java.util.ArrayList<>();

                public EIPBrowsersSupported()
                {
                }

                public java.util.List<String> getEIPBrowserNameSupport()
                {
                    return eIPBrowserNameSupport;
                }
            }
        }
    }

    public static class Version
    {
        private java.util.List<com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.Version.EIPBrowserInfo> eIPBrowserInfo = new java.util.ArrayList<>();
        private com.xerox.schemas.office.cui.deviceinformation._1.InterfaceVersionType eipSoftware;
        private String systemSoftware;

        public Version()
        {
        }

        public java.util.List<com.xerox.schemas.office.cui.deviceinformation._1.DeviceInformation.Version.EIPBrowserInfo> getEIPBrowserInfo()
        {
            return eIPBrowserInfo;
        }

        public com.xerox.schemas.office.cui.deviceinformation._1.InterfaceVersionType getEipSoftware()
        {
            return eipSoftware;
        }

        public String getSystemSoftware()
        {
            return systemSoftware;
        }

        public static class EIPBrowserInfo
        {
            private String browserType;
            private Boolean embeddedKeyboardSupported;

            public EIPBrowserInfo()
            {
            }

            public String getBrowserType()
            {
                return browserType;
            }

            public Boolean isEmbeddedKeyboardSupported()
            {
                return embeddedKeyboardSupported;
            }
        }
    }
}
