package biz.brarorex.pcng.ext.paymentgateway.networkapi;

/**
 * The kinds of request sent to the external network API. Each constant carries the path segment
 * of its endpoint, appended to the configured server URL.
 */
public enum RequestType {
    BALANCE_ENQUIRY("balanceEnquiry"),
    CREDIT_ENQUIRY("creditEnquiry"),
    TRANSACTION("transaction");

    private final String endpoint;

    RequestType(String endpoint) {
        this.endpoint = endpoint;
    }

    public String toApiEndpoint() {
        return endpoint;
    }
}
