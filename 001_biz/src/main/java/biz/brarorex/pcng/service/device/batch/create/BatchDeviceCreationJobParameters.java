/*
 * Immutable parameters for a batch device creation job, built in one of two modes: a CSV path with
 * an optional throughput, or a CSV header string with a JSON string. The fields of the unused mode
 * stay null.
 */
package biz.brarorex.pcng.service.device.batch.create;

import java.util.OptionalInt;

public class BatchDeviceCreationJobParameters {

    private final String csvPath;
    private final String csvHeadersString;
    private final String fileJsonString;
    /**
     * Zero means no throughput was given.
     */
    private final int throughPut;

    public BatchDeviceCreationJobParameters(String csvPath) {
        this(csvPath, 0);
    }

    public BatchDeviceCreationJobParameters(String csvPath, int throughPut) {
        this.csvPath = csvPath;
        this.csvHeadersString = null;
        this.fileJsonString = null;
        this.throughPut = throughPut;
    }

    /**
     * Throughput is fixed at 0 here, so getThroughPut returns empty.
     */
    public BatchDeviceCreationJobParameters(String csvHeadersString, String fileJsonString) {
        this.csvPath = null;
        this.csvHeadersString = csvHeadersString;
        this.fileJsonString = fileJsonString;
        this.throughPut = 0;
    }

    public String getCsvPath() {
        return csvPath;
    }

    public String getCsvHeadersString() {
        return csvHeadersString;
    }

    public String getFileJsonString() {
        return fileJsonString;
    }

    /**
     * A stored 0 maps to empty, so a throughput of 50 yields OptionalInt.of(50).
     */
    public OptionalInt getThroughPut() {
        if (throughPut == 0)
            return OptionalInt.empty();
        else
            return OptionalInt.of(throughPut);
    }
}
