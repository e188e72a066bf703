package biz.brarorex.pcng.common.release;

/**
 * The outcome of a job release at a release station. Travels by constant name inside a
 * {@link JobReleaseStatus}.
 */
public enum ReleaseStatusCode {
    Success,
    NotEnoughCredit,
    NoPotentialRedirectQueues,
    QueueInError,
    FilterRestriction
}
