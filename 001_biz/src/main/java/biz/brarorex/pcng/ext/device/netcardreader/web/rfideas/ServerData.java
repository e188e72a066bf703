/*
 * Holds the init and data server addresses, ports and request strings parsed from the card
 * reader's serverData JSON reply. Jackson builds it through the annotated constructor, mapping
 * snake_case keys to the fields. The fields are package-private and read directly by the helper,
 * which requires each one to match what it posts.
 */
package biz.brarorex.pcng.ext.device.netcardreader.web.rfideas;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class ServerData {

    final String initServAddr;
    final int initServPort;
    final String initStr;
    final String dataServAddr;
    final int dataServPort;
    final String dataStr;

    @JsonCreator
    public ServerData(
            @JsonProperty("init_serv_addr") String initServAddr,
            @JsonProperty("init_serv_port") int initServPort,
            @JsonProperty("init_str") String initStr,
            @JsonProperty("data_serv_addr") String dataServAddr,
            @JsonProperty("data_serv_port") int dataServPort,
            @JsonProperty("data_str") String dataStr) {
        this.initServAddr = initServAddr;
        this.initServPort = initServPort;
        this.initStr = initStr;
        this.dataServAddr = dataServAddr;
        this.dataServPort = dataServPort;
        this.dataStr = dataStr;
    }
}
