/*
 * Holds one bulk upgrade row as Jackson binds it, either from a JSON array element or from a CSV
 * row turned into JSON; properties it does not know are ignored.
 */
package biz.brarorex.pcng.service.device.batch.upgrade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceUpgradeTaskBuilder {
    /**
     * Names every column the CSV and JSON parsers require; these match the property names, so
     * Jackson binds each column to the field of the same name.
     */
    public static final List<String> COLUMN_HEADERS =
            Arrays.asList(
                    "deviceName",
                    "deviceType",
                    "deviceHostnameOrIp",
                    "deviceAdminUser",
                    "deviceAdminPass");

    /**
     * Set by the parsers after binding, starting at 2 for the first data row, so any row value in
     * the input is replaced.
     */
    @JsonView({})
    private int row;

    @JsonView({})
    private String deviceName;

    @JsonView({})
    private String deviceType;

    @JsonView({})
    private String deviceHostnameOrIp;

    @JsonView({})
    private String deviceAdminUser;

    /**
     * Both admin fields must be non-blank for an upgrade to store them.
     */
    @JsonView({})
    private String deviceAdminPass;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceHostnameOrIp() {
        return deviceHostnameOrIp;
    }

    public void setDeviceHostnameOrIp(String deviceHostnameOrIp) {
        this.deviceHostnameOrIp = deviceHostnameOrIp;
    }

    public String getDeviceAdminUser() {
        return deviceAdminUser;
    }

    public void setDeviceAdminUser(String deviceAdminUser) {
        this.deviceAdminUser = deviceAdminUser;
    }

    public String getDeviceAdminPass() {
        return deviceAdminPass;
    }

    public void setDeviceAdminPass(String deviceAdminPass) {
        this.deviceAdminPass = deviceAdminPass;
    }
}
