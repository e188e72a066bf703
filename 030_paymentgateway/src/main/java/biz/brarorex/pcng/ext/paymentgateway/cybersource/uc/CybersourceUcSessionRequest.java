/*
 * Builds the body of a checkout session request as a tree of objects whose nesting matches the
 * JSON: origins, country and locale at the top, then data, which holds the order information and
 * the client reference. The upper levels are mutable beans filled in through setters, while the
 * leaf values are immutable records created in one step.
 */
package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

import java.util.List;

/**
 * <p> Class to contain the request body sent to the Cybersource Unified Checkout Session API
 * (serialized to JSON).
 */
public class CybersourceUcSessionRequest {
  /**
   * A list, so the request can name more than one origin.
   */
  private List<String> targetOrigins;
  private String country;
  private String locale;
  private Data data;

  public List<String> getTargetOrigins() {
    return targetOrigins;
  }

  public void setTargetOrigins(List<String> targetOrigins) {
    this.targetOrigins = targetOrigins;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public Data getData() {
    return data;
  }

  public void setData(Data data) {
    this.data = data;
  }

  public static class Data {
    private OrderInformation orderInformation;
    private ClientReferenceInformation clientReferenceInformation;

    public OrderInformation getOrderInformation() {
      return orderInformation;
    }

    public void setOrderInformation(OrderInformation orderInformation) {
      this.orderInformation = orderInformation;
    }

    public ClientReferenceInformation getClientReferenceInformation() {
      return clientReferenceInformation;
    }

    public void setClientReferenceInformation(ClientReferenceInformation clientReferenceInformation) {
      this.clientReferenceInformation = clientReferenceInformation;
    }

    /**
     * Groups the amount, the billing contact and the line items of the order.
     */
    public static class OrderInformation {
      private AmountDetails amountDetails;
      private BillTo billTo;
      private List<LineItems> lineItems;

      public AmountDetails getAmountDetails() {
        return amountDetails;
      }

      public void setAmountDetails(AmountDetails amountDetails) {
        this.amountDetails = amountDetails;
      }

      public BillTo getBillTo() {
        return billTo;
      }

      public void setBillTo(BillTo billTo) {
        this.billTo = billTo;
      }

      public List<LineItems> getLineItems() {
        return lineItems;
      }

      public void setLineItems(List<LineItems> lineItems) {
        this.lineItems = lineItems;
      }

      /**
       * Both amounts are strings, so the caller formats the number before building the record.
       */
      public record AmountDetails(String currency, String totalAmount) {}

      public record BillTo(String email) {}

      /**
       * Each item carries its own price as a string, separate from the total in AmountDetails.
       */
      public record LineItems(String productName, String unitPrice) {}
    }

    /**
     * The caller's reference code for the order.
     */
    public record ClientReferenceInformation(String code) {}
  }
}
