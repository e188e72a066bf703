/*
 * Serializable value describing a server by host name, host IP and branded device usage entries,
 * with value-based equality and a JSON-like text form. Fields are set once, and the list is stored
 * as given rather than copied.
 */
package biz.brarorex.pcng.domain.subscriptions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.util.Strings;

public class ServerInformation implements Serializable {

	private static final long serialVersionUID = 4140636735702053807L;

	private final String hostName;

	private final String hostIp;

	private final List<UsageInfo> brandedDeviceUsageInfo;

	public ServerInformation(
			final String hostName,
			final String hostIp,
			final List<UsageInfo> brandedDeviceUsageInfo) {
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
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final var that = (ServerInformation) o;
		// The fields are compared with equals directly, so all three must be non-null.
		return  hostName.equals(that.getHostName()) &&
				hostIp.equals(that.getHostIp()) &&
				brandedDeviceUsageInfo.equals(that.getBrandedDeviceUsageInfo());
	}

	@Override
	public int hashCode() {
		return Objects.hash(hostName, hostIp, brandedDeviceUsageInfo);
	}

	@Override
	public String toString() {
		// Each field line ends with a semicolon, not a comma.
		final var hostnameString = "\"hostname\": \"" + hostName + "\";";
		final var hostIpString = "\"hostIp\": \"" + hostIp + "\";";
		var brandedDeviceUsageInfoString = new StringBuilder("\"BrandedDeviceUsageInfo\":\n");
		for (var usageInfo : brandedDeviceUsageInfo) {
			brandedDeviceUsageInfoString.append(usageInfo.toString()).append(",").append("\n");
		}
		// Dropping the last two characters removes the trailing ",\n" after the final entry, so
		// "a,\nb,\n" becomes "a,\nb"; with an empty list it removes the header's ":\n" instead.
		brandedDeviceUsageInfoString = new StringBuilder(Strings.left(brandedDeviceUsageInfoString.toString(), brandedDeviceUsageInfoString.length() - 2));

		return "ServerInformation: {\n"
				+ hostnameString + "\n"
				+ hostIpString + "\n"
				+ brandedDeviceUsageInfoString + "\n"
				+ "}";
	}
}
