/*
 * Holds the ssl flag and ssl_port parsed from the card reader's portData JSON reply; the helper
 * checks both against expected values.
 */
package biz.brarorex.pcng.ext.device.netcardreader.web.rfideas;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class PortData {

    final int ssl;
    final int sslPort;

    @JsonCreator
    public PortData(
            @JsonProperty("ssl") int ssl,
            @JsonProperty("ssl_port") int sslPort) {
        this.ssl = ssl;
        this.sslPort = sslPort;
    }

}
