// Stand-in for the PxAgreementSoap port interface of the generated PayEx PxAgreement web-service
// client (made from PayEx's WSDL, which is not part of this tree). It holds only the operation
// this project calls. Without the WSDL no endpoint address is known, so a call through a port
// made from it fails and no payment is ever made.

package com.payex.external.pxagreement;

import jakarta.jws.WebService;

/** PxAgreement operations; each returns PayEx's XML reply as a string. */
@WebService(name = "PxAgreementSoap", targetNamespace = "http://external.payex.com/PxAgreement/")
public interface PxAgreementSoap {

    String autoPay3(long accountNumber, String agreementRef, int price, String productNumber, String description,
            String orderId, String purchaseOperation, String currency, String hash);
}
