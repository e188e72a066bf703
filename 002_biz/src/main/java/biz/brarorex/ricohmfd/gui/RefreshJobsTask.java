/*
 * A one-shot timer task that re-runs the owning PrintReleaseDialog's job retrieval, logging any
 * throwable instead of propagating it.
 */
package biz.brarorex.ricohmfd.gui;

import java.util.TimerTask;

class RefreshJobsTask extends TimerTask {

    private final PrintReleaseDialog dialog;

    RefreshJobsTask(final PrintReleaseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            this.dialog.retrieveAndDisplayJobs();
        } catch (Throwable t) {
            PrintReleaseDialog.logger.error("Error running job refresh." + t.getMessage(), t);
        }
    }
}
