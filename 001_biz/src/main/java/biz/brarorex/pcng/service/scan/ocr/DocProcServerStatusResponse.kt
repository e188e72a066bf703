/*
 * Jackson-bound status reply from a DocProc server, holding its status text, version and errors,
 * each with a message key, arguments and raw text; unknown JSON fields are skipped.
 */
package biz.brarorex.pcng.service.scan.ocr

import biz.brarorex.pcng.util.Messages

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
internal data class DocProcServerStatusResponse @JsonCreator constructor(
    @JsonProperty("status") val status: String,
    @JsonProperty("errors") val errors: List<DocProcStatusError>,
    @JsonProperty("version") val version: String
) {

    /**
     * Looks up each error's key with its args in the Messages bundle for this class, falling back
     * to the raw text when the lookup returns null.
     */
    fun resolveErrors(): List<String>{
        return errors.map {
            Messages.getOptString(DocProcServerStatusResponse::class.java, it.key, *it.args.toTypedArray())
                    ?: it.raw
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    internal class DocProcStatusError @JsonCreator constructor(
            @JsonProperty("key") val key: String,
            @JsonProperty("args") val args: List<String>,
            @JsonProperty("raw") val raw: String
    )

}
