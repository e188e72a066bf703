// Stand-in for the PxClientSoap port interface of the generated PayEx PxClient web-service client
// (made from PayEx's WSDL, which is not part of this tree). It holds only the operation this
// project calls. Without the WSDL no endpoint address is known, so a call through a port made
// from it fails and no PayEx data is ever returned.

package com.payex.external.pxclient;

import jakarta.jws.WebService;

/** PxClient operations; each returns PayEx's XML reply as a string. */
@WebService(name = "PxClientSoap", targetNamespace = "http://external.payex.com/PxClient/")
public interface PxClientSoap {

    String getClientInfo3(long accountNumber, int clientType, String clientRef, String agreementRef,
            boolean includeAgreementDetails, String hash);
}
