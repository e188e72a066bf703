/*
 * Immutable result of a release: a count of released jobs and an error type, which the constructor
 * accepts as null.
 */
package biz.brarorex.pcng.domain.release;

public final class ReleaseResponse {

  public enum ErrorType {
    NoPotentialRedirectQueues, NotEnoughCredit
  }

  private final int _jobsReleased;
  private final ErrorType _errorType;

  public ReleaseResponse(final int jobsReleased, final ErrorType errorType) {
    _jobsReleased = jobsReleased;
    _errorType = errorType;
  }

  public int getJobsReleased() {
    return _jobsReleased;
  }

  public ErrorType getErrorType() {
    return _errorType;
  }

}
