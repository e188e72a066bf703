// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type MFPWEBSERVICETYPE, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class MFPWEBSERVICETYPE
{
    @jakarta.xml.bind.annotation.XmlValue
    private java.lang.String value;

    public MFPWEBSERVICETYPE()
    {
    }

    public java.lang.String getValue()
    {
        return value;
    }
}
