/*
 * Reply carrying a JWT string; omitted from JSON output when null.
 */
package biz.brarorex.pcng.webservices.rest.model.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record TokenApiResponse(
        @JsonProperty("jwtToken") String jwtToken
) {
}
