/*
 * Response body of a successful registration, built by Jackson from the apiKey field; any other
 * fields in the JSON are ignored.
 */
package biz.brarorex.pcng.service.scan.registration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudServicesActivationPayload {

    private final String apiKey;

    @JsonCreator
    public CloudServicesActivationPayload(@JsonProperty("apiKey") String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAPIKey() {
        return apiKey;
    }

}
