package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The "data" part of an offline activation packet: which servers (HA-safe install ids) may use it,
 * its format version, its own expiry and a list of dated packets. Each packet holds claim data (the
 * JSON of a {@link ClaimEntitlementsResponse}) that applies from its begin date. The packet's
 * signature is checked by OfflineDataPacketReader before this is read; this class only maps the
 * JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineActivatedSubscription {

    @JsonProperty("id")
    private String id;

    @JsonProperty("crn")
    private String crn;

    /**
     * 0 when the key is absent, which no accepted version matches.
     */
    @JsonProperty("version")
    private int version;

    @JsonProperty("serverIds")
    private List<String> serverIds = new ArrayList<>();

    @Nullable
    @JsonProperty("expiryDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    private Date expiryDate;

    @JsonProperty("packets")
    private List<Packet> packets = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getCRN() {
        return crn;
    }

    public Integer getVersion() {
        return version;
    }

    public List<String> getServerIds() {
        return serverIds != null ? serverIds : new ArrayList<>();
    }

    @Nullable
    public Date getExpiryDate() {
        return expiryDate;
    }

    public List<Packet> getPackets() {
        return packets != null ? packets : new ArrayList<>();
    }

    @Override
    public String toString() {
        // The packet contents are left out; only how many there are is shown.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("version", version)
                .append("serverIds", serverIds)
                .append("expiryDate", expiryDate)
                .append("packets", packets != null ? packets.size() : 0)
                .toString();
    }

    /**
     * Claim data valid from its begin date on.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Packet {

        @JsonProperty("beginDate")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
        private Date beginDate;

        private String data;

        public Date getBeginDate() {
            return beginDate;
        }

        /**
         * The claim data as JSON text.
         */
        public String getData() {
            return data;
        }

        /**
         * Accepts the claim data either as a JSON string or as an embedded JSON object.
         */
        @JsonSetter("data")
        void setData(@Nullable JsonNode node) {
            if (node == null || node.isNull()) {
                data = null;
            } else {
                data = node.isTextual() ? node.asText() : node.toString();
            }
        }
    }
}
