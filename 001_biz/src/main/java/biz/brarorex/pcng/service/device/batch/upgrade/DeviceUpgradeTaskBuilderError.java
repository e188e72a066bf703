/*
 * Pairs each field value of one numbered device upgrade task builder row with an optional
 * validation message, for JSON output through Jackson views. The constructor copies the row number
 * and five field values from the builder. Each set...Error call then attaches a message to one
 * field and raises the shared invalid flag. Only setInvalid can lower that flag again.
 */
package biz.brarorex.pcng.service.device.batch.upgrade;

import com.fasterxml.jackson.annotation.JsonView;

@SuppressWarnings("CanBeFinal")
public class DeviceUpgradeTaskBuilderError {

  /**
   * The row is the one field that can change after construction, through setRow; the field values
   * cannot.
   */
  @JsonView
  private int row;

  @JsonView
  private final ErrorEntry deviceName;

  @JsonView
  private final ErrorEntry deviceType;

  @JsonView
  private final ErrorEntry deviceHostnameOrIp;

  @JsonView
  private final ErrorEntry deviceAdminUser;

  @JsonView
  private final ErrorEntry deviceAdminPass;

  /**
   * Starts false and is set true by any of the five set...Error methods, so a single reported
   * error marks the whole row invalid.
   */
  private boolean invalid = false;

  /**
   * Every entry starts with its builder value and a null error; errors are added later by the
   * set...Error methods.
   */
  public DeviceUpgradeTaskBuilderError(DeviceUpgradeTaskBuilder builder) {
    this.row = builder.getRow();
    deviceName = new ErrorEntry(builder.getDeviceName());
    deviceType = new ErrorEntry(builder.getDeviceType());
    deviceHostnameOrIp = new ErrorEntry(builder.getDeviceHostnameOrIp());
    deviceAdminUser = new ErrorEntry(builder.getDeviceAdminUser());
    deviceAdminPass = new ErrorEntry(builder.getDeviceAdminPass());
  }

  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public boolean isInvalid() {
    return invalid;
  }

  public void setInvalid(boolean invalid) {
    this.invalid = invalid;
  }

  public ErrorEntry getDeviceName() {
    return deviceName;
  }

  public ErrorEntry getDeviceType() {
    return deviceType;
  }

  public ErrorEntry getDeviceHostnameOrIp() {
    return deviceHostnameOrIp;
  }

  public ErrorEntry getDeviceAdminUser() {
    return deviceAdminUser;
  }

  public ErrorEntry getDeviceAdminPass() {
    return deviceAdminPass;
  }

  /**
   * Calling this again replaces the earlier message for the field; the invalid flag stays true
   * either way.
   */
  public void setDeviceNameError(String error) {
    this.deviceName.updateError(error);
    this.invalid = true;
  }

  public void setDeviceTypeError(String error) {
    this.deviceType.updateError(error);
    this.invalid = true;
  }

  public void setDeviceHostnameOrIpError(String error) {
    this.deviceHostnameOrIp.updateError(error);
    this.invalid = true;
  }

  public void setDeviceAdminUserError(String error) {
    this.deviceAdminUser.updateError(error);
    this.invalid = true;
  }

  public void setDeviceAdminPassError(String error) {
    this.deviceAdminPass.updateError(error);
    this.invalid = true;
  }

  /**
   * A field's value is fixed when the entry is created, while its error stays null until
   * updateError is called.
   */
  private static class ErrorEntry {

    @JsonView
    private final String value;

    @JsonView
    private String error;

    private ErrorEntry(String value) {
      this.value = value;
    }

    private void updateError(String error) {
      this.error = error;
    }

    public String getValue() {
      return value;
    }

    public String getError() {
      return error;
    }
  }
}
