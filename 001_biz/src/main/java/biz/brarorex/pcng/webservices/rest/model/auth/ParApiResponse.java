/*
 * Reply carrying a request URI and expiry; a null requestUri is omitted from JSON.
 */
package biz.brarorex.pcng.webservices.rest.model.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ParApiResponse(
        @JsonProperty("requestUri") String requestUri,
        @JsonProperty("expiresIn") int expiresIn
) {
}
