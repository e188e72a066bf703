/*
 * Parses DocProc's job-creation reply and falls back to the default worker count when "workers" is
 * absent.
 */
package biz.brarorex.pcng.service.scan.ocr

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class CreateDocProcJobResponse @JsonCreator constructor(
    @JsonProperty("jobID") val docProcJobId: String,
    @JsonProperty("uploadURL") val uploadUrl: String,
    @JsonProperty("workers") workers: Int?
) {
    val workers = workers ?: DocProcServer.getDefaultWorkerCount()
    /**
     * This refers to the constructor parameter rather than the defaulted property, so it is true
     * exactly when the JSON lacked "workers" or set it to null.
     */
    val isOutdatedServer = workers == null
}
