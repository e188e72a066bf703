/*
 * Collects monthly reports, in the order added, into one payload.
 */
package biz.brarorex.pcng.service.grows;

import java.util.ArrayList;

public class GrowsReportPayload {
    public ArrayList<GrowsReport> months;

    public GrowsReportPayload() {
        months = new ArrayList<GrowsReport>();
    }

    public void addReport(GrowsReport report) {
        months.add(report);
    }
}
