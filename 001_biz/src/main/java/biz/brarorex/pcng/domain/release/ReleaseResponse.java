/*
 * Carries the outcome of a job release: how many jobs were released, an optional error category,
 * and optional error detail of the device-extension JobReleaseErrorInfo type. Fields are final and
 * set only in the constructors, and equality and hashing use all three.
 */
package biz.brarorex.pcng.domain.release;

import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.ext.device.JobReleaseResponse;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public final class ReleaseResponse {
  private final int _jobsReleased;

  /**
   * Null when the constructor got no error category; nothing here stops a nonzero count and an
   * error type from being set together.
   */
  @Nullable private final ErrorType errorType;

  @Nullable private final JobReleaseResponse.JobReleaseErrorInfo errorInfo;

  public enum ErrorType {
    FilterRestriction,
    NoPotentialRedirectQueues,
    NotEnoughCredit,
    QueueInError,
    AccountSelectionRequired;
  }

  /**
   * The two-argument form leaves errorInfo null, so it equals a three-argument response built with
   * a null errorInfo and the same other values.
   */
  public ReleaseResponse(final int jobsReleased, @Nullable final ErrorType errorType) {
    _jobsReleased = jobsReleased;
    this.errorType = errorType;
    this.errorInfo = null;
  }

  public ReleaseResponse(
      final int jobsReleased,
      @Nullable final ErrorType errorType,
      @Nullable final JobReleaseResponse.JobReleaseErrorInfo errorInfo) {

    _jobsReleased = jobsReleased;
    this.errorType = errorType;
    this.errorInfo = errorInfo;
  }

  public int getJobsReleased() {
    return _jobsReleased;
  }

  @Nullable
  public ErrorType getErrorType() {
    return errorType;
  }

  @Nullable
  public JobReleaseResponse.JobReleaseErrorInfo getErrorInfo() {
    return errorInfo;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ObjectUtils.TO_STRING_STYLE)
        .append("jobsReleased", _jobsReleased)
        .append("errorType", errorType)
        .append("errorInfo", errorInfo)
        .toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass check is strict, but because the class is final it accepts the same objects an
    // instanceof check would.
    if (o == null || getClass() != o.getClass()) return false;

    ReleaseResponse that = (ReleaseResponse) o;

    return new EqualsBuilder()
        .append(_jobsReleased, that._jobsReleased)
        .append(getErrorType(), that.getErrorType())
        .append(getErrorInfo(), that.getErrorInfo())
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, which keeps the two consistent.
    return new HashCodeBuilder(17, 37)
        .append(_jobsReleased)
        .append(getErrorType())
        .append(getErrorInfo())
        .toHashCode();
  }
}
