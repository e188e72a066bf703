// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Hello, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Hello
{
    private jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE credentials;
    private jp.sc.schemas.mfp.osa_1_1.DeviceInfo deviceInfo;
    private jp.sc.schemas.mfp.osa_1_1.Extensions extensions;
    private java.lang.String generic;
    private jp.sc.schemas.mfp.osa_1_1.MFPWEBSERVICESTYPE mfpWebServices;
    private jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE xmlDocAcl;
    private jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE xmlDocLimits;

    public Hello()
    {
    }

    public jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE getCredentials()
    {
        return credentials;
    }

    public jp.sc.schemas.mfp.osa_1_1.DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public jp.sc.schemas.mfp.osa_1_1.Extensions getExtensions()
    {
        return extensions;
    }

    public java.lang.String getGeneric()
    {
        return generic;
    }

    public jp.sc.schemas.mfp.osa_1_1.MFPWEBSERVICESTYPE getMfpWebServices()
    {
        return mfpWebServices;
    }

    public jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE getXmlDocAcl()
    {
        return xmlDocAcl;
    }

    public jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE getXmlDocLimits()
    {
        return xmlDocLimits;
    }
}
