// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    private static final String NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    public ObjectFactory()
    {
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType createSecurityHeaderType()
    {
        return new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType();
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString createPasswordString()
    {
        return new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString();
    }

    /**
     * Unlike the public factory, this method, createNonce and createUsernameToken carry no
     * XmlElementDecl, so a JAXB context built from this registry does not know Password, Nonce or
     * UsernameToken as global elements; a returned JAXBElement still marshals under its own QName.
     */
    public jakarta.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString> createPassword(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "Password"), org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString.class, arg0);
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString createEncodedString()
    {
        return new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString();
    }

    public jakarta.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString> createNonce(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "Nonce"), org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString.class, arg0);
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType createUsernameTokenType()
    {
        return new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType();
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.AttributedString createAttributedString()
    {
        return new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.AttributedString();
    }

    public jakarta.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType> createUsernameToken(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "UsernameToken"), org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType.class, arg0);
    }
}
