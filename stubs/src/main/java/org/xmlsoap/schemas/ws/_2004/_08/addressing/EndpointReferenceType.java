// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type EndpointReferenceType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class EndpointReferenceType
{
    /**
     * These fields lack the public class's XmlElement names, so JAXB field access writes them as
     * address, referenceParameters and referenceProperties, not Address and so on.
     */
    private org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI address;
    private org.xmlsoap.schemas.ws._2004._08.addressing.ReferenceParametersType referenceParameters;
    private org.xmlsoap.schemas.ws._2004._08.eventing.ReferenceProperties referenceProperties;

    public EndpointReferenceType()
    {
    }

    public void setAddress(org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI value)
    {
        this.address = value;
    }

    public void setReferenceParameters(org.xmlsoap.schemas.ws._2004._08.addressing.ReferenceParametersType value)
    {
        this.referenceParameters = value;
    }

    public org.xmlsoap.schemas.ws._2004._08.eventing.ReferenceProperties getReferenceProperties()
    {
        return referenceProperties;
    }

    public void setReferenceProperties(org.xmlsoap.schemas.ws._2004._08.eventing.ReferenceProperties value)
    {
        this.referenceProperties = value;
    }
}
