/*
 * Copies the display fields of a HeldPrintJob into a final, read-only snapshot.
 * HeldPrintJobsPagedModel builds one for each held job it is given, so the page model exposes
 * these values without holding the source jobs.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.model;

import com.papercut.server.lang.ext.device.HeldPrintJob;

public class SimpleHeldPrintJob {

    private final String jobEventId;
    private final String documentName;
    private final String clientMachine;
    private final String printedByUser;
    private final int totalPages;
    private final String formattedTime;
    private final String formattedJobCost;

    /**
     * Every value is read once at construction, so later changes to the source job are not
     * reflected. A null job throws on the first getter call.
     */
    public SimpleHeldPrintJob(HeldPrintJob job) {
        this.jobEventId = job.getJobEventId();
        this.documentName = job.getDocumentName();
        this.clientMachine = job.getClientMachine();
        this.printedByUser = job.getPrintedByUser();
        this.totalPages = job.getTotalPages();
        this.formattedTime = job.getFormattedTime();
        this.formattedJobCost = job.getFormattedJobCost();
    }

    public String getJobEventId() {
        return jobEventId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getClientMachine() {
        return clientMachine;
    }

    public String getPrintedByUser() {
        return printedByUser;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public String getFormattedJobCost() {
        return formattedJobCost;
    }
}
