// Stand-in for the PxOrderSoap port interface of the generated PayEx PxOrder web-service client
// (made from PayEx's WSDL, which is not part of this tree). It holds only the operations this
// project calls. Ports are made from the stand-in service description "pxorder.wsdl", which
// names PayEx's production and test addresses.

package com.payex.external.pxorder;

import jakarta.jws.WebService;

/** PxOrder operations; each returns PayEx's XML reply as a string. */
@WebService(name = "PxOrderSoap", targetNamespace = "http://external.payex.com/PxOrder/")
public interface PxOrderSoap {

    String initialize8(long accountNumber, String purchaseOperation, int price, String priceArgList, String currency,
            int vat, String orderID, String productNumber, String description, String clientIPAddress,
            String clientIdentifier, String additionalValues, String externalID, String returnUrl, String view,
            String agreementRef, String cancelUrl, String clientLanguage, String hash);

    String purchasePX(long accountNumber, String orderRef, int userType, String userRef, String password, String hash);
}
