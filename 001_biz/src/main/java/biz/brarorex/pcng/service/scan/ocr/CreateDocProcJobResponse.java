/*
 * Deserializes the service's reply to a create-job request. It carries the job id, the upload URL
 * and a worker count.
 */
package biz.brarorex.pcng.service.scan.ocr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fields the class does not map are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CreateDocProcJobResponse {

    private final int workers;
    private final boolean isOutdatedServer;
    private final String docProcJobId;
    private final String uploadUrl;

    public int getWorkers() {
        return workers;
    }

    public boolean isOutdatedServer() {
        return isOutdatedServer;
    }

    public String getDocProcJobId() {
        return docProcJobId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    @JsonCreator
    public CreateDocProcJobResponse(
            @JsonProperty("jobID") String docProcJobId,
            @JsonProperty("uploadURL") String uploadUrl,
            @JsonProperty("workers") Integer workers) {

        this.docProcJobId = docProcJobId;
        this.uploadUrl = uploadUrl;
        // When the reply has no "workers" field, the count falls back to DocProcServer's default
        // and the flag below is set. For example, a reply of {"jobID":"a","uploadURL":"u"} is
        // treated as coming from an outdated server.
        this.workers = (workers != null) ? workers : DocProcServer.getDefaultWorkerCount();
        this.isOutdatedServer = (workers == null);
    }
}
