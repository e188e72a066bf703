/*
 * Holds the comm_mode value parsed from the card reader's ipData JSON reply.
 */
package biz.brarorex.pcng.ext.device.netcardreader.web.rfideas;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class IpData {

    final int commMode;

    @JsonCreator
    public IpData(@JsonProperty("comm_mode") int commMode) {
        this.commMode = commMode;
    }

}
