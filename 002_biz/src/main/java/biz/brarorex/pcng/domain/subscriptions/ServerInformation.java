/*
 * Serializable value holding a server's host name, IP address and branded device usage entries.
 * Equality and hashing cover all three fields, and toString renders them in a JSON-like text for
 * display.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.util.Strings;

public class ServerInformation implements Serializable {
    private final String hostName;
    private final String hostIp;
    private final List<UsageInfo> brandedDeviceUsageInfo;

    public ServerInformation(String hostName, String hostIp, List<UsageInfo> brandedDeviceUsageInfo) {
        this.hostName = hostName;
        this.hostIp = hostIp;
        this.brandedDeviceUsageInfo = brandedDeviceUsageInfo;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostIp() {
        return hostIp;
    }

    public List<UsageInfo> getBrandedDeviceUsageInfo() {
        return brandedDeviceUsageInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ServerInformation that = (ServerInformation) o;
        // Compares all three fields with equals, the same fields hashCode hashes, so equal objects
        // hash alike.
        return hostName.equals(that.getHostName()) && hostIp.equals(that.getHostIp())
                && brandedDeviceUsageInfo.equals(that.getBrandedDeviceUsageInfo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(hostName, hostIp, brandedDeviceUsageInfo);
    }

    @Override
    public String toString() {
        // Each part ends with a semicolon and values are quoted, so the output resembles JSON but
        // is not valid JSON.
        String hostnameString = "\"hostname\": " + "\"" + hostName + "\";";
        String hostIpString = "\"hostIp\": " + "\"" + hostIp + "\";";
        String brandedDeviceUsageInfoString = "\"BrandedDeviceUsageInfo\":" + "\n";
        // Each usage entry is followed by a comma and a newline.
        for (UsageInfo usageInfo : brandedDeviceUsageInfo) {
            brandedDeviceUsageInfoString = brandedDeviceUsageInfoString + usageInfo.toString() + "," + "\n";
        }

        // Cutting the last two characters removes the comma and newline after the final entry.
        brandedDeviceUsageInfoString = Strings.left(brandedDeviceUsageInfoString, brandedDeviceUsageInfoString.length() - 2);

        return "ServerInformation: {\n"
                + hostnameString + "\n"
                + hostIpString + "\n"
                + brandedDeviceUsageInfoString + "\n}";
    }
}
