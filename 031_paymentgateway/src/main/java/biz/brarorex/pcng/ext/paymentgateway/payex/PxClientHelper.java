package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;

import com.payex.external.pxclient.PxClientSoap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Invokes PxClient operations, retrying the call when it fails, and
 * parses the XML string returned by PayEx into a response.
 *
 */
public class PxClientHelper
{
  /**
   * The ways a PayEx client can be identified, as named in the config. The client type sent to
   * PayEx is the 1-based position in this list.
   */
  public static final String[] ClientTypeStrings = new String[]{"EMAIL", "MSISDN", "CUSTOMERID"};

  private static final Log logger = LogFactory.getLog(PxClientHelper.class);

  private final PayexSoapDriver _driver;
  private final PxClientSoap _pxSoap;

  private final int _sleepMs;
  private final int _maxTries;

  public PxClientHelper(PayexSoapDriver driver, int sleepMs, int maxTries)
  {
    _driver = driver;
    _pxSoap = _driver.getPxClient();

    _sleepMs = sleepMs;
    _maxTries = maxTries;
  }


  /**
   * Fetches the client's details, including the balance in the merchant currency and the maximum
   * amount of the client's agreement.
   */
  public PayexResponse getClientInfo3(long accountNumber,
                                      int clientType,
                                      String clientRef,
                                      String agreementRef,
                                      boolean includeAgreementDetails)
  {
    // The hash input joins the fields in the same order they are passed to getClientInfo3.
    String hashInput = Long.toString(accountNumber) + Integer.toString(clientType) + clientRef
        + agreementRef + Boolean.toString(includeAgreementDetails);
    String hash = _driver.getHash(hashInput);

    String response = null;

    // Same retry pattern as the order and agreement helpers: no sleep before the first attempt,
    // stop at the first returned response, and a null response parses into Error_NoResponse.
    for (int attempt = 1; attempt <= _maxTries; attempt++)
    {
      try
      {
        if (attempt != 1)
          Thread.sleep(_sleepMs);
        response = _pxSoap.getClientInfo3(accountNumber, clientType, clientRef, agreementRef,
            includeAgreementDetails, hash);
        break;
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
        break;
      }
      catch (Exception ex)
      {
        logger.error("Attempt " + attempt + ": exception in PxClient.getClientInfo3: ", ex);
        EventLog.getInstance().logEvent("PayEx error (attempt " + attempt + "): unable to invoke PxClient.GetClientInfo3: " + ex.getMessage());
      }
    }

    return new PayexResponse(_driver.parseResponse(response));
  }

}
