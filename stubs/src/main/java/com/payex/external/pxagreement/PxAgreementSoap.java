// Stand-in for the PxAgreementSoap port interface of the generated PayEx PxAgreement web-service
// client (made from PayEx's WSDL, which is not part of this tree). It holds only the operation
// this project calls. Ports are made from the stand-in service description "pxagreement.wsdl",
// which names PayEx's production and test addresses.

package com.payex.external.pxagreement;

import jakarta.jws.WebService;

/** PxAgreement operations; each returns PayEx's XML reply as a string. */
@WebService(name = "PxAgreementSoap", targetNamespace = "http://external.payex.com/PxAgreement/")
public interface PxAgreementSoap {

    String autoPay3(long accountNumber, String agreementRef, int price, String productNumber, String description,
            String orderId, String purchaseOperation, String currency, String hash);
}
