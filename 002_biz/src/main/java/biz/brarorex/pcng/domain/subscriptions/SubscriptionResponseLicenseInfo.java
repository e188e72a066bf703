/*
 * Carries license details built from JSON by Jackson, which ignores unknown properties. Beyond
 * plain getters, it reads a unique id out of the free-form unmapped values and reports whether any
 * per-brand device data is present. Equality and hashing pass issuedDate through
 * DateTimeUtils.truncateTime.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.util.DateTimeUtils;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionResponseLicenseInfo {
  private String createdBy;
  private String orgType;
  private String issuedBy;

  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
  private Date issuedDate;
  /**
   * Free-form string pairs; getUniqueId reads its "unique-id" key.
   */
  private Map<String, String> unmappedValues;
  private Map<String, DeviceBrandInfoWrapper> deviceBrandValues;

  /**
   * Sets only issuedDate; every other field stays null.
   */
  public SubscriptionResponseLicenseInfo(Date issuedDate) {
    this.issuedDate = issuedDate;
  }

  public SubscriptionResponseLicenseInfo() {
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public String getOrgType() {
    return orgType;
  }

  public String getIssuedBy() {
    return issuedBy;
  }

  public Date getIssuedDate() {
    return issuedDate;
  }

  public Map<String, String> getUnmappedValues() {
    return unmappedValues;
  }

  /**
   * Null both when the map is absent and when it has no "unique-id" entry.
   */
  public String getUniqueId() {
    return unmappedValues != null ? unmappedValues.get("unique-id") : null;
  }

  /**
   * False for both a null and an empty map, so callers can use this single check before reading
   * the values.
   */
  public boolean hasDeviceBrandValues() {
    return deviceBrandValues != null && !deviceBrandValues.isEmpty();
  }

  public Map<String, DeviceBrandInfoWrapper> getDeviceBrandValues() {
    return deviceBrandValues;
  }

  /**
   * Each entry holds a list of device records under the JSON key deviceBrandInfo.
   */
  public static class DeviceBrandInfoWrapper {

    @JsonProperty("deviceBrandInfo")
    public List<DeviceBrandInfo> deviceBrandInfo;

    public static class DeviceBrandInfo {

      /**
       * Deserialization also accepts deviceBrandID for this field, while serialization writes
       * deviceID.
       */
      @JsonProperty("deviceID")
      @JsonAlias("deviceBrandID")
      public String deviceID;

      /**
       * Kept as text and never parsed into a number here.
       */
      @JsonProperty("licenseCount")
      public String licenseCount;

    }

  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SubscriptionResponseLicenseInfo)) {
      return false;
    }
    SubscriptionResponseLicenseInfo that = (SubscriptionResponseLicenseInfo) o;
    // Compares every field, with issuedDate passed through truncateTime on both sides.
    return Objects.equals(createdBy, that.createdBy) && Objects.equals(orgType, that.orgType)
        && Objects.equals(issuedBy, that.issuedBy) && Objects.equals(DateTimeUtils.truncateTime(issuedDate),
        DateTimeUtils.truncateTime(that.issuedDate)) && Objects.equals(unmappedValues, that.unmappedValues)
        && Objects.equals(deviceBrandValues, that.deviceBrandValues);
  }

  @Override
  public int hashCode() {
    // Hash the truncated date to stay consistent with equals
    return Objects.hash(createdBy, orgType, issuedBy,
        issuedDate != null ? DateTimeUtils.truncateTime(issuedDate) : null, unmappedValues,
        deviceBrandValues);
  }

}
