/*
 * Holds a list of server statuses, storing the constructor's list reference and returning that
 * same list without copying.
 */
package biz.brarorex.pcng.service.scan.ocr;

import java.util.List;

public final class DocProcStatus {
    private final List<DocProcServerStatus> statuses;

    public List<DocProcServerStatus> getStatuses() {
        return statuses;
    }

    public DocProcStatus(List<DocProcServerStatus> statuses) {
        this.statuses = statuses;
    }
}
