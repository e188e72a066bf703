// Stand-in for the PxClientSoap port interface of the generated PayEx PxClient web-service client
// (made from PayEx's WSDL, which is not part of this tree). It holds only the operation this
// project calls. Ports are made from the stand-in service description "pxclient.wsdl", which
// names PayEx's production and test addresses.

package com.payex.external.pxclient;

import jakarta.jws.WebService;

/** PxClient operations; each returns PayEx's XML reply as a string. */
@WebService(name = "PxClientSoap", targetNamespace = "http://external.payex.com/PxClient/")
public interface PxClientSoap {

    String getClientInfo3(long accountNumber, int clientType, String clientRef, String agreementRef,
            boolean includeAgreementDetails, String hash);
}
