// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type SECURITYSOAPHEADERTYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

/** Sent as the SOAP header of every call to the device (SoapOutbound). */
@jakarta.xml.bind.annotation.XmlRootElement
public class SECURITYSOAPHEADERTYPE
{
    private jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE credentials;
    private String licenseKey;

    public SECURITYSOAPHEADERTYPE()
    {
    }

    public void setCredentials(jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE value)
    {
        this.credentials = value;
    }

    public void setLicenseKey(String value)
    {
        this.licenseKey = value;
    }
}
