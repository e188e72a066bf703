/*
 * Maps license details from a subscription response, with Jackson skipping JSON properties that
 * have no matching field. Extra string values arrive in unmappedValues, and per-brand device
 * license counts in deviceBrandValues, each keyed by a string. The no-arg constructor leaves every
 * field null, and the other one sets only issuedDate.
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
  private Map<String, String> unmappedValues;
  private Map<String, DeviceBrandInfoWrapper> deviceBrandValues;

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

  public String getUniqueId() {
    // Reads the "unique-id" entry from the extra values, giving null when the map itself is absent
    // or lacks that key.
    return  unmappedValues != null ? unmappedValues.get("unique-id") : null;
  }
  public boolean hasDeviceBrandValues () {
    // False for both a null and an empty map, so callers need not check for null first.
    return deviceBrandValues != null && !deviceBrandValues.isEmpty();
  }
  public Map<String, DeviceBrandInfoWrapper> getDeviceBrandValues() {
    return deviceBrandValues;
  }

  public static class DeviceBrandInfoWrapper {
    @JsonProperty("deviceBrandInfo")
    public List<DeviceBrandInfo> deviceBrandInfo;

    public static class DeviceBrandInfo {
      /**
       * Reads either "deviceID" or "deviceBrandID" from input and always writes "deviceID".
       */
      @JsonProperty("deviceID")
      @JsonAlias("deviceBrandID")
      public String deviceID;
      @JsonProperty("licenseCount")
      public String licenseCount;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof SubscriptionResponseLicenseInfo that))
      return false;
    // issuedDate is compared after truncateTime, so two dates that truncate to the same value
    // count as equal.
    return Objects.equals(createdBy, that.createdBy) &&
      Objects.equals(orgType, that.orgType) &&
      Objects.equals(issuedBy, that.issuedBy) &&
      Objects.equals(
        DateTimeUtils.truncateTime(issuedDate),
        DateTimeUtils.truncateTime(that.issuedDate)) &&
      Objects.equals(unmappedValues, that.unmappedValues) &&
      Objects.equals(deviceBrandValues, that.deviceBrandValues);
  }

  @Override
  public int hashCode() {
    // issuedDate is compared by day in equals, so hash it the same way
    return Objects.hash(createdBy, orgType, issuedBy,
      issuedDate != null ? DateTimeUtils.truncateTime(issuedDate) : null, unmappedValues, deviceBrandValues);
  }
}
