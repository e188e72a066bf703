package biz.brarorex.pcng.service.grows;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the connect request: the customer reference number and this installation's ID, under
 * the same names as the form fields of the multipart connect request.
 */
public class GrowsConnectPayload {
    public String crn;

    @JsonProperty("pcInstallID")
    public String installId;
}
