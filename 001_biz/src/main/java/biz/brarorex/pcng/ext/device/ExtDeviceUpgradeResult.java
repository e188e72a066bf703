/*
 * Holds the immutable outcome of a device upgrade: a success flag, plain and HTML error texts, and
 * the creation time in whole epoch seconds. A result counts as expired once more than one minute
 * has passed since it was created.
 */
package biz.brarorex.pcng.ext.device;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;

public class ExtDeviceUpgradeResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean successful;
	private final long resultTimestamp;
	private final String error;
	private final String htmlError;

	public ExtDeviceUpgradeResult(boolean successful, String error, String htmlError) {
		this.successful = successful;
		// The timestamp has whole-second precision, so the elapsed time is measured in whole
		// seconds.
		this.resultTimestamp = Instant.now().getEpochSecond();
		this.error = error;
		this.htmlError = htmlError;
	}

	/**
	 * A successful result has null in both error fields.
	 */
	public static ExtDeviceUpgradeResult successful() {
		return new ExtDeviceUpgradeResult(true, null, null);
	}

	public static ExtDeviceUpgradeResult failed(String error, String htmlError) {
		return new ExtDeviceUpgradeResult(false, error, htmlError);
	}

	public String getError() {
		return error;
	}

	public String getHtmlError() {
		return htmlError;
	}

	public boolean isExpired() {
		// The comparison is strict. A result created at second 100 is not expired at second 160
		// but is expired at second 161.
		return getTimeSinceResult().compareTo(Duration.ofMinutes(1)) > 0;
	}

	public Duration getTimeSinceResult() {
		return Duration.ofSeconds(Instant.now().getEpochSecond() - resultTimestamp);
	}

	public long getResultTimestamp() {
		return resultTimestamp;
	}

	public boolean isSuccessful() {
		return successful;
	}
}
