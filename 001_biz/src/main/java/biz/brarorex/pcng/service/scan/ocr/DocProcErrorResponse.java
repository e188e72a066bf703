package biz.brarorex.pcng.service.scan.ocr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Represents an error that occurred during HTTP communication, with the retryable property set to false,
 * when the error response could not be de-serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class DocProcErrorResponse {

	private static final Logger logger = LoggerFactory.getLogger(DocProcErrorResponse.class);

	public static final boolean RETRYABLE_DEFAULT = false;

	private final @Nullable String error;
	private final boolean retryable;

	// run-time only; not part of the de-serialized body
	private int code = 200;

	/**
	 * Used by Jackson. A missing or null "retryable" falls back to RETRYABLE_DEFAULT, and code
	 * stays 200 until setCode is called.
	 */
	@JsonCreator
	private DocProcErrorResponse(@JsonProperty("error") String error,
			@JsonProperty("retryable") Boolean retryable) {

		this.error = error;
		this.retryable = (retryable != null ? retryable : RETRYABLE_DEFAULT);
	}

	/**
	 * The error text is null here; this serves as the fallback when no body could be read.
	 */
	public DocProcErrorResponse(boolean retryable, int code) {
		this(null, retryable);
		this.code = code;
	}

	/**
	 * Builds a non-retryable error from the job's result. Wherever possible use
	 * {@link #fromResponse(Response, ObjectMapper)} instead.
	 * @param job the job object
	 */
	public DocProcErrorResponse(@Nullable DocProcJob job) {
		// A null job or null result gives a null error. The response is never retryable and keeps
		// code 200.
		this(job != null && job.getResult() != null ? job.getResult().getError() : null,
				false);
	}

	public boolean getRetryable() {
		return this.retryable;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Some responses return a body, we just need the {@link #retryable} property; the status code can be inserted
	 * afterwards.
	 * @param code the http response status code
	 */
	public void setCode(int code) {
		this.code = code;
	}

	@Nullable
	public String getError() {
		return this.error;
	}

	public DocProcException toDocProcException(@Nullable String msg) {
		logger.debug("creating [{}] from error [{}: {}]",
				(this.getRetryable() ? "RetryableDocProcException" : "DocProcException"),
				this.getCode(),
				this.getError());

		// The error text becomes the message of a plain Throwable cause so it shows in stack
		// traces; with no text, no cause is attached.
		if (retryable) {
			return this.error != null ? new RetryableDocProcException(msg, new Throwable(this.error))
					: new RetryableDocProcException(msg);
		} else {
			return this.error != null ? new DocProcException(msg, new Throwable(this.error))
					: new DocProcException(msg);
		}
	}

	@Override
	public String toString() {
		return "code: [" + this.code
				+ "] err: [" + this.error
				+ "] retryable: [" + this.retryable + "]";
	}

	/**
	 * @param res the error response
	 * @param om the object mapper
	 * @return a {@link DocProcErrorResponse} parsed from the provided error response body
	 */
	public static DocProcErrorResponse fromResponse(
			final @NotNull Response<?> res, @NotNull ObjectMapper om) {

		DocProcErrorResponse errorResponse = null;
		try {
			logger.debug("de-serializing response [{}] to DocProcErrorResponse", res);
			// With no error body, the non-retryable default carrying the status code is returned.
			if (res.errorBody() != null) {
				errorResponse = om.readValue(res.errorBody().byteStream(), DocProcErrorResponse.class);
				errorResponse.setCode(res.code());
				logger.debug("de-serializing successful for [{}] to DocProcErrorResponse [{}]", res, errorResponse);
			}
		} catch (Exception e) {
			logger.error("error reading response [{}] to DocProcErrorResponse - retryable defaulting to {}",
					res, RETRYABLE_DEFAULT, e);
			// Any read failure, including malformed JSON, falls back to the non-retryable default.
			errorResponse = null;
		}

		return errorResponse != null ? errorResponse : defaultDocProcErrorResponse(res.code());
	}

	private static DocProcErrorResponse defaultDocProcErrorResponse(int code) {
		return new DocProcErrorResponse(RETRYABLE_DEFAULT, code);
	}
}
