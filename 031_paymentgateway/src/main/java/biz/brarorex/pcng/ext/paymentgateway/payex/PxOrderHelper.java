/*
 * Wraps the PxOrder SOAP port with hashing, retries and response parsing. Each operation
 * concatenates its arguments into the hash input in the same order it passes them to the port. It
 * then computes the hash through the shared PayexSoapDriver and calls the port up to maxTries
 * times, sleeping a fixed time between attempts. The port is created once in the constructor and
 * reused by both operations. Every outcome, including no response at all, comes back as a
 * PayexResponse built by parseResponse.
 */
package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;

import com.payex.external.pxorder.PxOrderSoap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Invokes PxOrder operations, retrying the call when it fails, and
 * parses the XML string returned by PayEx into a response.
 *
 */
public class PxOrderHelper
{
  /**
   * Public value lists for currency, payment view and client language; nothing in this class
   * checks arguments against them.
   */
  public static final String[] Currencies = new String[]{"SEK", "DKK", "NOK", "EUR"};
  public static final String[] Views = new String[]{"PX", "CREDITCARD", "DIRECTDEBIT", "CPA", "IVR", "EVC", "INVOICE", "LOAN", "GC", "CA", "PAYPAL", "FINANCING"};
  public static final String[] Languages = new String[]{"nb-NO", "da-DK", "en-US", "sv-SE", "es-ES", "de-DE", "fi-FI", "fr-FR", "pl-PL", "cs-CZ", "hu-HU", "it-IT", "pt-BR", "sk-SK", "nl-NL"};

  private static final Log logger = LogFactory.getLog(PxOrderHelper.class);

  /**
   * Sent to initialize8 and included in its hash at the same position, so the two always agree.
   */
  private static final String _agreementRef = "";

  private final PayexSoapDriver _driver;
  private final PxOrderSoap _pxSoap;

  private final int _sleepMs;
  private final int _maxTries;

  public PxOrderHelper(PayexSoapDriver driver, int sleepMs, int maxTries)
  {
    _driver = driver;
    // Fetched once, so environment and WSDL lookup happen at construction rather than per request.
    _pxSoap = _driver.getPxOrder();

    _sleepMs = sleepMs;
    _maxTries = maxTries;
  }


  /**
   * Returns the parsed PayEx reply; when every attempt throws, maxTries is 0 or less, or the sleep
   * is interrupted, the response stays null and parses to Error_NoResponse.
   */
  public PayexResponse initialize8(long accountNumber,
                                   String purchaseOperation,
                                   int price,
                                   String priceArgList,
                                   String currency,
                                   int vat,
                                   String orderID,
                                   String productNumber,
                                   String description,
                                   String clientIPAddress,
                                   String additionalValues,
                                   String returnURL,
                                   String view,
                                   String cancelURL,
                                   String clientLang)
  {
    // Always empty, yet still placed in both the hash input and the call, keeping the hashed
    // fields aligned with the sent ones.
    String externalID = "";
    String clientID = "";

    String hashInput = Long.toString(accountNumber) + purchaseOperation + Integer.toString(price)
        + priceArgList + currency + Integer.toString(vat) + orderID + productNumber
        + description + clientIPAddress + clientID + additionalValues + externalID
        + returnURL + view + _agreementRef + cancelURL + clientLang;
    String hash = _driver.getHash(hashInput);

    String response = null;

    for (int attempt = 1; attempt <= _maxTries; attempt++)
    {
      try
      {
        // The first attempt runs at once; only retries wait sleepMs.
        if (attempt != 1)
          Thread.sleep(_sleepMs);
        response = _pxSoap.initialize8(accountNumber,
            purchaseOperation,
            price,
            priceArgList,
            currency,
            vat,
            orderID,
            productNumber,
            description,
            clientIPAddress,
            clientID,
            additionalValues,
            externalID,
            returnURL,
            view,
            _agreementRef,
            cancelURL,
            clientLang,
            hash);
        // Any returned string, even an error reply from PayEx, ends the loop; only exceptions
        // cause a retry.
        break;
      }
      catch (Exception ex)
      {
        logger.error("Attempt " + attempt + ": exception in PxOrder.initialize8: ", ex);
        EventLog.getInstance().logEvent("PayEx error (attempt " + attempt + "): unable to invoke PxOrder.Initialize8: " + ex.getMessage());
        // An interrupt during the sleep stops further attempts and restores the thread's interrupt
        // flag for the caller.
        if (ex instanceof InterruptedException)
        {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    return new PayexResponse(_driver.parseResponse(response));
  }


  /**
   * Same retry and parsing behaviour as initialize8; the hash covers accountNumber, orderRef,
   * userType, userRef and password in that order.
   */
  public PayexResponse purchasePx(long accountNumber,
                                  String orderRef,
                                  int userType,
                                  String userRef,
                                  String password)
  {
    String hashInput = Long.toString(accountNumber) + orderRef + Integer.toString(userType)
        + userRef + password;

    String hash = _driver.getHash(hashInput);

    String response = null;

    for (int attempt = 1; attempt <= _maxTries; attempt++)
    {
      try
      {
        if (attempt != 1)
          Thread.sleep(_sleepMs);
        // The hash is computed once before the loop, so every retry sends identical arguments.
        response = _pxSoap.purchasePX(accountNumber, orderRef, userType, userRef, password, hash);
        break;
      }
      catch (Exception ex)
      {
        logger.error("Attempt " + attempt + ": exception in PxOrder.purchasePx: ", ex);
        EventLog.getInstance().logEvent("PayEx error (attempt " + attempt + "): unable to invoke PxOrder.purchasePx: " + ex.getMessage());
        if (ex instanceof InterruptedException)
        {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    return new PayexResponse(_driver.parseResponse(response));
  }

}
