/*
 * Jackson-bound description of one activated server: its install id, name, host address,
 * activation time and last sync time. JSON is read through the setters, so the two date setters
 * route their values through IsoDateTimeDeserializer, and unknown JSON properties are skipped
 * instead of failing the read. The static from method builds the same object in code by calling
 * the same setters. toString reflects over the fields, so its output shows serverIp rather than
 * hostIp.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.domain.util.IsoDateTimeDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.LocalDateTime;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivatedServer {
    private String installId;
    private String name;
    /**
     * Reached only through getHostIp/setHostIp; this field is private and has no annotation, so
     * Jackson binds it under the property name hostIp.
     */
    private String serverIp;
    private LocalDateTime activationDate;
    private LocalDateTime lastSync;

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostIp() {
        return serverIp;
    }

    public void setHostIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public LocalDateTime getActivationDate() {
        return activationDate;
    }

    @JsonDeserialize(using = IsoDateTimeDeserializer.class)
    public void setActivationDate(LocalDateTime activationDate) {
        this.activationDate = activationDate;
    }

    public LocalDateTime getLastSync() {
        return lastSync;
    }

    @JsonDeserialize(using = IsoDateTimeDeserializer.class)
    public void setLastSync(LocalDateTime lastSync) {
        this.lastSync = lastSync;
    }

    /**
     * Plain setter calls; the deserializer annotations only matter when Jackson invokes the
     * setters, not here.
     */
    public static ActivatedServer from(String installId, String name, String hostIp, LocalDateTime activationDate, LocalDateTime lastSync) {
        ActivatedServer activatedServer = new ActivatedServer();
        activatedServer.setInstallId(installId);
        activatedServer.setName(name);
        activatedServer.setHostIp(hostIp);
        activatedServer.setActivationDate(activationDate);
        activatedServer.setLastSync(lastSync);
        return activatedServer;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
