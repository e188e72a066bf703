package com.papercut.server.lang.grows;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The icon shown on device login pages, as the Grows service returns it for a customer and
 * language. Made with no icon, it stands for a failed fetch that is cached until it expires.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GrowsIconInfoResponse {

  @Nullable private final String icon;
  @Nullable private final String link;
  private final ZonedDateTime createdAt = ZonedDateTime.now();
  @Nullable private ZonedDateTime expiredAt;

  @JsonCreator
  public GrowsIconInfoResponse(
      @JsonProperty("icon") @Nullable String icon, @JsonProperty("link") @Nullable String link) {
    this.icon = icon;
    this.link = link;
  }

  @Nullable
  public String getIcon() {
    return icon;
  }

  @Nullable
  public String getLink() {
    return link;
  }

  public ZonedDateTime getCreatedAt() {
    return createdAt;
  }

  @Nullable
  public ZonedDateTime getExpiredAt() {
    return expiredAt;
  }

  public void setExpiredAt(@Nullable ZonedDateTime expiredAt) {
    this.expiredAt = expiredAt;
  }

  /**
   * @return true if it holds an icon and has not expired
   */
  public boolean isValid() {
    return icon != null && (expiredAt == null || ZonedDateTime.now().isBefore(expiredAt));
  }

  @Override
  public String toString() {
    return "GrowsIconInfoResponse{icon=" + icon + ", link=" + link + ", createdAt=" + createdAt
        + ", expiredAt=" + expiredAt + "}";
  }
}
