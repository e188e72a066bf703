// Stand-in for the vendor's com.xerox.webservices.scanservice._2 type ScanServicePortType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.scanservice._2;

@jakarta.jws.WebService(name = "ScanServicePortType", targetNamespace = "http://www.xerox.com/webservices/scanservice/2")
public interface ScanServicePortType
{

    com.xerox.webservices.scanservice._2.GetImageFileResponse getImageFile(com.xerox.webservices.scanservice._2.GetImageFileRequest arg0);
}
