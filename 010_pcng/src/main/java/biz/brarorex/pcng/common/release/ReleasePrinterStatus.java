package biz.brarorex.pcng.common.release;

/**
 * The state of a printer that stopped a release, as told to a release station. The constants carry
 * the names of the server's job-release printer statuses, which map onto them by name.
 */
public enum ReleasePrinterStatus {
    OK,
    PAPER_JAM,
    PAPER_OUT,
    PAPER_LOW,
    PAPER_PROBLEM,
    OUTPUT_BIN_FULL,
    NOT_AVAILABLE,
    NO_TONER,
    OUT_OF_MEMORY,
    OFFLINE,
    DOOR_OPEN,
    USER_INTERVENTION,
    ERROR,
    UNKNOWN
}
