// Stand-in for the vendor's jp.sc.schemas.mfp.osa_1_1 type Metadata, which no package registry serves.
// It holds only the members this project calls.

package jp.sc.schemas.mfp.osa_1_1;

public class Metadata implements java.io.Serializable
{
    @jakarta.xml.bind.annotation.XmlAnyElement
    private java.util.List<org.w3c.dom.Element> any = new java.util.ArrayList<>();

    public Metadata()
    {
    }

    public java.util.List<org.w3c.dom.Element> getAny()
    {
        return any;
    }
}
