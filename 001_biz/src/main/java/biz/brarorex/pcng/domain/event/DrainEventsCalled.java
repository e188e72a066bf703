/*
 * Immutable record of a drain-events call, storing the server name, IP address and timestamp in
 * public final fields.
 */
package biz.brarorex.pcng.domain.event;

import java.util.Date;

public class DrainEventsCalled {
    public final String serverName;
    public final String ipAddress;
    public final Date timeStamp;

    public DrainEventsCalled(String serverName, String ipAddress, Date timeStamp) {
        this.serverName = serverName;
        this.ipAddress = ipAddress;
        this.timeStamp = timeStamp;
    }
}
