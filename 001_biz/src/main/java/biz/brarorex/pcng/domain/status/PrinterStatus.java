/*
 * Holds one printer's status, built from a name and an optional physical printer id and then
 * filled in by chained with-methods.
 */
package biz.brarorex.pcng.domain.status;

public class PrinterStatus implements Status {

    public final String name;

    /**
     * These package-private fields stay null unless the matching with-method or constructor sets
     * them.
     */
    String status;

    Long lastPrintJobSeconds;

    Long heldJobsCount;

    String physicalPrinterId;

    public PrinterStatus(String name) {
        this.name = name;
    }

    public PrinterStatus(String name, String physicalPrinterId) {
        this.name = name;
        this.physicalPrinterId = physicalPrinterId;
    }

    /**
     * Each with-method overwrites one field and returns this same object, so calls chain in any
     * order.
     */
    public PrinterStatus withHeldJobCount(Long heldJobsCount) {
        this.heldJobsCount = heldJobsCount;
        return this;
    }

    public PrinterStatus withSecondsSinceLastJob(Long lastPrintJobSeconds) {
        this.lastPrintJobSeconds = lastPrintJobSeconds;
        return this;
    }

    public PrinterStatus withStatus(String status) {
        this.status = status;
        return this;
    }

    public PrinterStatus withPhysicalPrinterId(String physicalPrinterId) {
        this.physicalPrinterId = physicalPrinterId;
        return this;
    }

}
