package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;

import com.payex.external.pxagreement.PxAgreementSoap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Invokes PxAgreement operations, retrying the call when it fails, and
 * parses the XML string returned by PayEx into a response.
 *
 */
public class PxAgreementHelper
{
  private static final Log logger = LogFactory.getLog(PxClientHelper.class);


  private final PayexSoapDriver _driver;
  private final PxAgreementSoap _pxSoap;

  private final int _sleepMs;
  private final int _maxTries;

  public PxAgreementHelper(PayexSoapDriver driver, int sleepMs, int maxTries)
  {
    _driver = driver;
    // The port is created once and reused for every call from this helper.
    _pxSoap = _driver.getPxAgreement();

    _sleepMs = sleepMs;
    _maxTries = maxTries;
  }


  public PayexResponse autoPay3(long accountNumber,
                                String agreementRef,
                                int price,
                                String productNumber,
                                String description,
                                String orderId,
                                String purchaseOp,
                                String currency
  )
  {
    // The hash input joins the fields in the same order they are passed to autoPay3; changing
    // either order breaks the hash.
    String hashInput = Long.toString(accountNumber) + agreementRef + Integer.toString(price)
        + productNumber + description + orderId + purchaseOp + currency;
    String hash = _driver.getHash(hashInput);

    String response = null;

    // Sleeps only between attempts and stops at the first call that returns. If every attempt
    // throws, or maxTries is 0 or less, the null response is parsed into Error_NoResponse. An
    // interrupt during the sleep stops the retries and keeps the thread's interrupt flag set.
    for (int attempt = 1; attempt <= _maxTries; attempt++)
    {
      try
      {
        if (attempt != 1)
          Thread.sleep(_sleepMs);
        response = _pxSoap.autoPay3(
            accountNumber,
            agreementRef,
            price,
            productNumber,
            description,
            orderId,
            purchaseOp,
            currency,
            hash);
        break;
      }
      catch (Exception ex)
      {
        logger.error("Attempt " + attempt + ": exception in PxAgreement.autoPay3: ", ex);
        EventLog.getInstance().logEvent("PayEx error (attempt " + attempt + "): unable to invoke PxAgreement.autoPay3: " + ex.getMessage());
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
