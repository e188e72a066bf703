/*
 * Holds the networkIp value parsed from the card reader's interfaceStatus JSON reply.
 */
package biz.brarorex.pcng.ext.device.netcardreader.web.rfideas;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class InterfaceStatus {

    final String networkIp;

    @JsonCreator
    public InterfaceStatus(@JsonProperty("networkIp") String networkIp) {
        this.networkIp = networkIp;
    }
}
