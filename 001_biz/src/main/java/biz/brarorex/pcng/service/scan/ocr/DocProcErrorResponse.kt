/*
 * DocProc error payload that converts into a retryable or non-retryable DocProcException.
 * fromResponse reads a Retrofit error body through Jackson and copies the HTTP status into code.
 * If the body is missing or unreadable, it returns a non-retryable default that carries the status
 * code. Callers therefore always get an instance.
 */
package biz.brarorex.pcng.service.scan.ocr

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import mu.KotlinLogging
import retrofit2.Response

/**
 * Error response returned by DocProc, convertible to a [DocProcException].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DocProcErrorResponse @JsonCreator private constructor(
    @JsonProperty("error")
    val error: String?,
    @JsonProperty("retryable")
    retryable: Boolean?
) {

    /**
     * A missing or null "retryable" in the JSON means not retryable.
     */
    val retryable = retryable ?: false

    /**
     * The JSON constructor leaves code at 200, and fromResponse then overwrites it with the HTTP
     * status. Instances built from a job keep 200.
     */
    var code = 200

    constructor(retryable: Boolean, code: Int) : this(null, retryable) {
        this.code = code
    }

    /**
     * An error taken from the job result is never treated as retryable.
     */
    constructor(job: DocProcJob?) : this(job?.result?.error, false)

    fun toDocProcException(msg: String? = null): DocProcException {
        logger.debug { "creating [${if (retryable) "RetryableDocProcException" else "DocProcException"}]from error [$code: $error]" }

        return if (retryable) {
            // The error text becomes the message of a plain Throwable, which is attached as the
            // cause.
            if (error != null) RetryableDocProcException(msg, Throwable(error)) else RetryableDocProcException(msg)
        } else {
            if (error != null) DocProcException(msg, Throwable(error)) else DocProcException(msg)
        }
    }

    override fun toString(): String {
        return "code: [$code] err: [$error] retryable: [$retryable]"
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        const val RETRYABLE_DEFAULT = false

        @JvmStatic
        fun fromResponse(res: Response<*>, om: ObjectMapper): DocProcErrorResponse =
            try {
                logger.debug("de-serializing response [$res] to DocProcErrorResponse")
                // A null error body makes the whole chain null, and the elvis operator then yields
                // the default.
                res.errorBody()?.byteStream()?.let {
                    om.readValue(it, DocProcErrorResponse::class.java)
                }?.also {
                    it.code = res.code()
                    logger.debug("de-serializing successful for [$res] to DocProcErrorResponse [$it]")
                }
            } catch (e: Exception) {
                logger.error(e) { "error reading response [$res] to DocProcErrorResponse - retryable defaulting to $RETRYABLE_DEFAULT" }
                // Returning null here sends parse failures to the same default as a missing body.
                null
            } ?: defaultDocProcErrorResponse(res.code())


        private fun defaultDocProcErrorResponse(code: Int): DocProcErrorResponse = DocProcErrorResponse(false, code)
    }
}
