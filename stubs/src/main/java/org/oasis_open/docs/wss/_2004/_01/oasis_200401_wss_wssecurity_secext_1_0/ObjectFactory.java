// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

public class ObjectFactory
{

    public ObjectFactory()
    {
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType createSecurityHeaderType()
    {
        return null;
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString createPasswordString()
    {
        return null;
    }

    public javax.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString> createPassword(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.PasswordString arg0)
    {
        return null;
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString createEncodedString()
    {
        return null;
    }

    public javax.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString> createNonce(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.EncodedString arg0)
    {
        return null;
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType createUsernameTokenType()
    {
        return null;
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.AttributedString createAttributedString()
    {
        return null;
    }

    public javax.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType> createUsernameToken(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.UsernameTokenType arg0)
    {
        return null;
    }
}
