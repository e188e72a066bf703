// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type RequestedScannerElementsType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class RequestedScannerElementsType
{
    /** The names travel as the text the caller gives, prefix and all (e.g. "wscn:ScannerStatus"). */
    @jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter(NameText.class)
    private java.util.List<javax.xml.namespace.QName> name = new java.util.ArrayList<>();

    public RequestedScannerElementsType()
    {
    }

    public java.util.List<javax.xml.namespace.QName> getName()
    {
        return name;
    }

    static final class NameText extends jakarta.xml.bind.annotation.adapters.XmlAdapter<String, javax.xml.namespace.QName>
    {
        @Override
        public javax.xml.namespace.QName unmarshal(String text)
        {
            return new javax.xml.namespace.QName(text);
        }

        @Override
        public String marshal(javax.xml.namespace.QName name)
        {
            return name.getLocalPart();
        }
    }
}
