// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type XConfigUIType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class XConfigUIType
{

    public XConfigUIType()
    {
    }

    public void getInterfaceVersion(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetInterfaceVersionRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg3, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg4, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetInterfaceVersionResponseType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg8, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg9)
    {
    }

    public Object getDefaultPathway(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDefaultPathwayRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDefaultPathwayResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }

    public Object setDefaultPathway(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDefaultPathwayRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDefaultPathwayResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }

    public Object getPathwayDefaultApplication(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetPathwayDefaultApplicationRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetPathwayDefaultApplicationResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }

    public Object setPathwayDefaultApplication(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetPathwayDefaultApplicationRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetPathwayDefaultApplicationResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }

    public Object getDADHDefaultApplication(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDADHDefaultApplicationRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDADHDefaultApplicationResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }

    public Object setDADHDefaultApplication(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDADHDefaultApplicationRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDADHDefaultApplicationResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }

    public Object enumerateApplicationList(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumerateApplicationListRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumerateApplicationListResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }

    public Object enumeratePathwayList(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumeratePathwayListRequestType arg0, org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg1, org.xmlsoap.schemas.ws._2004._08.addressing.ActionType arg2, org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg3, jakarta.xml.ws.Holder<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumeratePathwayListResponseType> arg4, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> arg5, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI> arg6, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> arg7, jakarta.xml.ws.Holder<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> arg8, org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType arg9)
    {
        return null;
    }
}
