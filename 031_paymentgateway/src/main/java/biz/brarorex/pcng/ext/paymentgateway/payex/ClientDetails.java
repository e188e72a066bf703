package biz.brarorex.pcng.ext.paymentgateway.payex;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * A user's PayEx account: the client reference that identifies the PayEx client and, when the
 * client has one, the reference of the AutoPay agreement used to pay without an order.
 */
class ClientDetails
{
  private final String _clientRef;

  @Nullable
  private final String _agreementRef;

  ClientDetails(String clientRef)
  {
    this(clientRef, null);
  }

  ClientDetails(String clientRef, @Nullable String agreementRef)
  {
    _clientRef = clientRef;
    _agreementRef = agreementRef;
  }

  public String getClientRef()
  {
    return _clientRef;
  }

  /**
   * @return the AutoPay agreement reference, or null when payments go through an order
   */
  @CheckForNull
  public String getAgreementRef()
  {
    return _agreementRef;
  }

  @Override
  public String toString()
  {
    return "ClientDetails{clientRef='" + _clientRef + "', agreementRef='" + _agreementRef + "'}";
  }
}
