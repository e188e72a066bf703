/*
 * Reply body for logout; the null status field is left out of the JSON.
 */
package biz.brarorex.pcng.webservices.rest.model.auth;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record LogoutApiResponse(
        @JsonProperty("status") String status
) {
}
