/*
 * Holds, for one row, each input value beside its validation message, so a caller can show the bad
 * values with their reasons. The constructor copies the current values from a
 * DeviceCreationTaskBuilder into one entry per field. The builder's checks then fill in messages
 * through the per-field setters. Entries whose message stays null or blank are left out of
 * generateCliErrorMessage, while toString shows every entry.
 */
package biz.brarorex.pcng.service.device.batch.create;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import com.fasterxml.jackson.annotation.JsonView;

public class DeviceCreationTaskBuilderError {

  /**
   * Stays 0 unless setRow is called; it is printed by both toString and generateCliErrorMessage.
   */
  @JsonView({})
  private int row;

  @JsonView({})
  private ErrorEntry deviceType;

  @JsonView({})
  private ErrorEntry deviceName;

  @JsonView({})
  private ErrorEntry deviceHostnameOrIp;

  @JsonView({})
  private ErrorEntry deviceAdminUser;

  @JsonView({})
  private ErrorEntry deviceAdminPass;

  @JsonView({})
  private ErrorEntry siteServerName;

  @JsonView({})
  private ErrorEntry printQueues;

  @JsonView({})
  private ErrorEntry findMeQueues;

  @JsonView({})
  private ErrorEntry deploy;

  @JsonView({})
  private ErrorEntry groups;

  @JsonView({})
  private ErrorEntry location;

  /**
   * Captures the builder's values as they are at construction, so later changes to its fields are
   * not reflected here; every entry starts with a null error.
   */
  public DeviceCreationTaskBuilderError(DeviceCreationTaskBuilder builder) {
    this.deviceType = new ErrorEntry(builder.getDeviceType());
    this.deviceName = new ErrorEntry(builder.getDeviceName());
    this.deviceHostnameOrIp = new ErrorEntry(builder.getDeviceHostnameOrIp());
    this.deviceAdminUser = new ErrorEntry(builder.getDeviceAdminUser());
    this.deviceAdminPass = new ErrorEntry(builder.getDeviceAdminPass());
    this.siteServerName = new ErrorEntry(builder.getSiteServerName());
    this.printQueues = new ErrorEntry(builder.getPrintQueues());
    this.findMeQueues = new ErrorEntry(builder.getFindMeQueues());
    this.deploy = new ErrorEntry(builder.getDeploy());
    this.groups = new ErrorEntry(builder.getGroups());
    this.location = new ErrorEntry(builder.getLocation());
  }

  /**
   * Inner, non-static class pairing a raw field value with the message explaining why it was
   * rejected.
   */
  private class ErrorEntry {

    @JsonView({})
    private final String value;

    @JsonView({})
    private String error;

    private ErrorEntry(String value) {
      this.value = value;
    }

    /**
     * Overwrites any earlier message, so when a field is flagged twice only the last message is
     * kept.
     */
    private void updateError(String error) {
      this.error = error;
    }

    @Override
    public String toString() {
      final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
      builder.append("value", value);
      builder.append("error", error);
      return builder.toString();
    }
  }

  public void setRow(int row) {
    this.row = row;
  }

  public void setDeviceTypeError(String error) {
    this.deviceType.updateError(error);
  }

  public void setDeviceNameError(String error) {
    this.deviceName.updateError(error);
  }

  public void setDeviceHostnameOrIpError(String error) {
    this.deviceHostnameOrIp.updateError(error);
  }

  public void setDeviceAdminUserError(String error) {
    this.deviceAdminUser.updateError(error);
  }

  public void setDeviceAdminPassError(String error) {
    this.deviceAdminPass.updateError(error);
  }

  public void setSiteServerNameError(String error) {
    this.siteServerName.updateError(error);
  }

  public void setPrintQueuesError(String error) {
    this.printQueues.updateError(error);
  }

  public void setFindMeQueuesError(String error) {
    this.findMeQueues.updateError(error);
  }

  public void setDeployError(String error) {
    this.deploy.updateError(error);
  }

  public void setGroupsError(String error) {
    this.groups.updateError(error);
  }

  public void setLocationsError(String error) {
    this.location.updateError(error);
  }

  @Override
  public String toString() {
    final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
    builder.append("row", row);
    builder.append("deviceType", deviceType);
    builder.append("deviceName", deviceName);
    builder.append("deviceHostnameOrIp", deviceHostnameOrIp);
    builder.append("deviceAdminUser", deviceAdminUser);
    // Only the password error is printed and the password value is left out, unlike the other
    // fields, which print both value and error.
    builder.append("deviceAdminPassError", deviceAdminPass.error);
    builder.append("siteServerName", siteServerName);
    builder.append("printQueues", printQueues);
    builder.append("findMeQueues", findMeQueues);
    builder.append("deploy", deploy);
    builder.append("groups", groups);
    builder.append("location", location);
    return builder.toString();
  }

  /**
   * Builds a one-line summary that starts with the row number and then appends each field's name
   * and message, in column order, for every field whose message is not blank. With row 3 and only
   * a missing name, it gives Error on: row 3. deviceName: followed by that message.
   */
  public String generateCliErrorMessage() {
    final StringBuilder builder = new StringBuilder();
    builder.append("Error on: row ").append(row).append(".");
    if (deviceType != null && StringUtils.isNotBlank(deviceType.error)) {
      builder.append(" deviceType: ").append(deviceType.error);
    }
    if (deviceName != null && StringUtils.isNotBlank(deviceName.error)) {
      builder.append(" deviceName: ").append(deviceName.error);
    }
    if (deviceHostnameOrIp != null && StringUtils.isNotBlank(deviceHostnameOrIp.error)) {
      builder.append(" deviceHostnameOrIp: ").append(deviceHostnameOrIp.error);
    }
    if (deviceAdminUser != null && StringUtils.isNotBlank(deviceAdminUser.error)) {
      builder.append(" deviceAdminUser: ").append(deviceAdminUser.error);
    }
    if (deviceAdminPass != null && StringUtils.isNotBlank(deviceAdminPass.error)) {
      builder.append(" deviceAdminPass: ").append(deviceAdminPass.error);
    }
    if (siteServerName != null && StringUtils.isNotBlank(siteServerName.error)) {
      builder.append(" siteServerName: ").append(siteServerName.error);
    }
    if (printQueues != null && StringUtils.isNotBlank(printQueues.error)) {
      builder.append(" printQueues: ").append(printQueues.error);
    }
    if (findMeQueues != null && StringUtils.isNotBlank(findMeQueues.error)) {
      builder.append(" findMeQueues: ").append(findMeQueues.error);
    }
    if (deploy != null && StringUtils.isNotBlank(deploy.error)) {
      builder.append(" deploy: ").append(deploy.error);
    }
    if (groups != null && StringUtils.isNotBlank(groups.error)) {
      builder.append(" groups: ").append(groups.error);
    }
    if (location != null && StringUtils.isNotBlank(location.error)) {
      builder.append(" location: ").append(location.error);
    }
    return builder.toString();
  }
}
