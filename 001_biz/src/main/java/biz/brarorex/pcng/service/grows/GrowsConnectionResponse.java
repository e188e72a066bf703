/*
 * Immutable result of Grows token and connection calls, filled by Jackson through the annotated
 * constructor. Any field missing from the JSON stays null, so every getter may return null.
 * Unknown properties are ignored, so extra server fields do not break parsing.
 */
package biz.brarorex.pcng.service.grows;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Deserialization of JSON response from Grows activation and other requests. Has error code
 * and description included in case the server returns an error.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class GrowsConnectionResponse {

  private final String accessToken;
  /**
   * Boxed so that a missing expires_in stays null rather than becoming zero.
   */
  private final Long expiresInSeconds;

  private final String errorCode;
  private final String errorDescription;

  /**
   * Maps the JSON names access_token, expires_in, error and error_description onto the four
   * fields.
   */
  @JsonCreator
  public GrowsConnectionResponse(
      @JsonProperty("access_token") String accessToken,
      @JsonProperty("expires_in") Long expires,
      @JsonProperty("error") String errorCode,
      @JsonProperty("error_description") String errorDescription) {
    this.accessToken = accessToken;
    this.expiresInSeconds = expires;
    this.errorCode = errorCode;
    this.errorDescription = errorDescription;
  }

  @Nullable
  public String getAccessToken() {
    return accessToken;
  }

  @Nullable
  public String getErrorCode() {
    return errorCode;
  }

  @Nullable
  public String getErrorDescription() {
    return errorDescription;
  }

  @Nullable
  public Long getExpiresInSeconds() {
    return expiresInSeconds;
  }
}
