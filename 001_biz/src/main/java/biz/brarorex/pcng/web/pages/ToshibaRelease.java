/*
 * Tapestry page that lists the logged-in user's held print jobs on a device panel, one screen at a
 * time, and lets the user release or cancel single jobs or release them all. On each render that
 * is not a rewind, pageBeginRender fetches the jobs for the session's device and user and stores
 * them in the page property. The paging methods then derive the page count and the current slice
 * from that list and from the screen height reported by the border component. The form listeners
 * read the selected button string and either move between pages or call the release API. The
 * session, and with it the device id, comes from the component with id "border", so every method
 * that reads the session depends on it.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.web.components.ToshibaBorder;

import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class ToshibaRelease extends BasePaperCutPage implements PageRenderListener {
    private static final Log logger = LogFactory.getLog(ToshibaRelease.class);

    public abstract String getSelectedButton();

    public abstract int getCurrentPage();

    public abstract void setCurrentPage(int page);

    public abstract List<HeldPrintJob> getHeldPrintJobs();

    public abstract void setHeldPrintJobs(List<HeldPrintJob> jobList);

    public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

    public abstract ExtDeviceReleaseAPI getExtDeviceReleaseAPI();

    /**
     * Resets to the first page before activating this page, so the render that follows fetches the
     * job list again.
     */
    public void showHeldJobs() {
        setCurrentPage(0);
        getRequestCycle().activate(this);
    }

    public void pageBeginRender(PageEvent event) {
        // Skips the job query while the form is rewinding, so it runs only when the page is
        // actually rendered.
        if (event.getRequestCycle().isRewinding()) {
            return;
        }

        ToshibaLoginSession session = getSession();
        // Without a session, the stored job list is left unchanged and the page index is not
        // checked.
        if (session == null) {
            return;
        }

        List<HeldPrintJob> jobs = getExtDeviceReleaseAPI().getHeldPrintJobs(
            session.getDeviceId(), session.getUserName(), -1, -1);

        setHeldPrintJobs(jobs);

        // Pages move by plus or minus one with no bounds check, so the index is clamped here after
        // the fresh fetch. For example, index 2 with only 2 pages left fails 2 >= 2 and falls back
        // to 0, not to the last page.
        if ((getCurrentPage() >= getTotalPages()) || (getCurrentPage() < 0)) {
            setCurrentPage(0);
        }
    }

    public String getPreviousLabel() {
        return "<< " + getMessage("previous");
    }

    public String getNextLabel() {
        return getMessage("next") + " >>";
    }

    public String getPageLabel() {
        // A single page shows no label. Otherwise the index is shown one-based, so index 1 of 3
        // reads "2 / 3".
        if (getTotalPages() < 2) {
            return "";
        } else {
            return (getCurrentPage() + 1) + " / " + getTotalPages();
        }
    }

    public boolean isShowNextPageButton() {
        return (getCurrentPage() + 1) < getTotalPages();
    }

    public boolean isShowPrevPageButton() {
        return getCurrentPage() > 0;
    }

    /**
     * Only the second element of the screen resolution is used. Below 600 the page holds 8 jobs,
     * otherwise 11.
     */
    public int getJobsPerPage() {
        int[] res = getBorder().getScreenResolution();

        if (res[1] < 600) {
            return 8;
        } else {
            return 11;
        }
    }

    /**
     * The offset is the page index times the page size, so page 2 at 8 per page starts at job 16.
     */
    public List<HeldPrintJob> getCurrentPageJobs() {
        final int jpp = getJobsPerPage();

        return ListUtils.applyOffsetAndLimit(getHeldPrintJobs(), getCurrentPage() * jpp, jpp);
    }

    /**
     * Passes a limit of 40 and, as the third argument, half of that limit (20).
     */
    public String abbreviateDocumentName(String docName) {
        final int maxDocName = 40;

        return biz.brarorex.pcng.util.StringUtils.shortenDocName(docName, maxDocName, maxDocName / 2);
    }

    public String getColumns() {
        String defaultColumns = "time, user, document, pages, cost";

        // Removes "user, " from the default list, leaving "time, document, pages, cost".
        if (!isReleaseAnyMode()) {
            // The user column is only shown by default when jobs of any user
            // can be released.
            defaultColumns = defaultColumns.replace("user, ", "");
        }

        ToshibaLoginSession session  = getSession();
        String                                   colsIn   =
            getExtDeviceIntegrationAPI()
                                     .getDeviceConfig(session.getDeviceId(), "ext-device.toshiba.release-columns");

        // A blank device setting or the word DEFAULT, in any case, selects the built-in default
        // columns.
        if (StringUtils.isBlank(colsIn) || colsIn.equalsIgnoreCase("DEFAULT")) {
            colsIn = defaultColumns;
        }

        List<String> tapestryCols = getTapestryColDefs(colsIn);

        // Only the buttons column is present when no valid column was
        // configured, so fall back to the default columns.
        if (tapestryCols.size() < 2) {
            tapestryCols = getTapestryColDefs(defaultColumns);
        }

        return StringUtils.join(tapestryCols, ",");
    }

    /**
     * Lowercases the input and splits it on commas, trimming whitespace around each name. Unknown
     * names are logged and dropped, repeats are dropped, and order is kept. Each name gets a "!"
     * prefix, and "!buttons" is always added last. For example, "Time, cost, foo, time" gives
     * [!time, !cost, !buttons].
     */
    private List<String> getTapestryColDefs(String colsStr) {
        colsStr = colsStr.toLowerCase();

        String[] cols      = colsStr.split("\\s*,\\s*");
        String[] validCols = {
            "time", "datetime", "user", "client", "document", "pages", "cost"
        };

        // Now sort it once for binary searching later on.
        Arrays.sort(validCols);

        List<String> tapestryCols = new ArrayList<String>();

        for (String col : cols) {
            if (Arrays.binarySearch(validCols, col) < 0) {
                logger.warn("Trying to display unknown column type: " + col);

                continue;
            }

            String colDef = "!" + col;

            if (!tapestryCols.contains(colDef)) {
                tapestryCols.add(colDef);
            }
        }

        tapestryCols.add("!buttons");

        return tapestryCols;
    }

    /**
     * Ceiling division of job count by page size. For example, 17 jobs at 8 per page gives 17 / 8
     * = 2 plus 1, so 3 pages. A null or empty list still counts as one page, so the clamp in
     * pageBeginRender keeps index 0.
     */
    public int getTotalPages() {
        List<HeldPrintJob> jobs = getHeldPrintJobs();

        if ((jobs == null) || (jobs.size() == 0)) {
            return 1;
        }

        final int jobsPerPage = getJobsPerPage();
        int       count       = jobs.size();

        if (count % jobsPerPage == 0) {
            return count / jobsPerPage;
        } else {
            return count / jobsPerPage + 1;
        }
    }

    /**
     * PREVIOUS and NEXT only shift the page index. "PRINT:<id>" releases that job and
     * "CANCEL:<id>" cancels it. Any other value leaves jobId null and does nothing.
     */
    public void submitJobListForm(IRequestCycle requestCycle) {
        String button = getSelectedButton();

        if ("PREVIOUS".equals(button)) {
            setCurrentPage(getCurrentPage() - 1);

            return;
        }

        if ("NEXT".equals(button)) {
            setCurrentPage(getCurrentPage() + 1);

            return;
        }

        String  jobId = null;
        boolean print = false;

        if (button.startsWith("PRINT:")) {
            jobId = button.substring("PRINT:".length());
            print = true;
        } else if (button.startsWith("CANCEL:")) {
            jobId = button.substring("CANCEL:".length());
            print = false;
        }

        if (StringUtils.isNotBlank(jobId)) {
            ToshibaLoginSession session = getSession();

            if (print) {
                JobReleaseResponse response =
                    getExtDeviceReleaseAPI().releaseHeldPrintJob(session.getDeviceId(), session.getUserName(),
                                                                 jobId);

                // Only SUCCESS and NO_CREDIT get localized messages. Every other status is shown
                // as its enum name inside an English error.
                switch (response.status) {
                case SUCCESS:
                    addStatusMessage(getMessage("print-success"));

                    break;

                case NO_CREDIT:
                    addStatusMessage(getMessage("print-no-credit"));

                    break;

                default:
                    addErrorMessage("Unable to release job. Error: " + response.status.name());
                }
            } else {
                getExtDeviceReleaseAPI().cancelHeldPrintJob(jobId);
                addStatusMessage(getMessage("cancel-success"));
            }
        }
    }

    /**
     * Handles the header buttons: BACK goes to the ToshibaHome page, REFRESH and PRINTALL stay on
     * this page, and other values do nothing.
     */
    public void doHeaderButton(IRequestCycle requestCycle) {
        String button = getSelectedButton();

        if ("BACK".equals(button)) {
            requestCycle.activate("ToshibaHome");

            return;
        }

        if ("REFRESH".equals(button)) {
            // Only the index is reset here; the new job list comes from the next pageBeginRender.
            setCurrentPage(0);

            return;
        }

        if ("PRINTALL".equals(button)) {
            ToshibaLoginSession session = getSession();

            // The special card-association user cannot release all jobs, and this returns without
            // any message.
            if (session.isSpecialUserForCardAssociation()) {
                return;
            }

            JobReleaseResponse response =
                getExtDeviceReleaseAPI().releaseAllHeldPrintJobs(session.getDeviceId(), session.getUserName());

            switch (response.status) {
            case SUCCESS:
                // After a successful release the count of released jobs is placed into the message
                // and the view returns to the first page.
                addStatusMessage(format("print-all-success", String.valueOf(response.jobsReleased)));
                setCurrentPage(0);

                break;

            case NO_CREDIT:
                addWarningMessage(getMessage("print-all-not-enough-credit"));

                break;

            default:
                addErrorMessage("Unable to release jobs. Error: " + response.status.name());
            }
        }
    }

    public boolean isShowPrintAll() {
        // Hidden in release-any mode. It calls size() on the stored list, so the list must already
        // have been set by a render.
        return (getHeldPrintJobs().size() > 0) && !isReleaseAnyMode();
    }

    private boolean isReleaseAnyMode() {
        ToshibaLoginSession session = getSession();

        // Release-any mode is on only when the device setting "system.is-release-any" is exactly
        // "Y".
        return "Y".equals(getExtDeviceIntegrationAPI().getDeviceConfig(session.getDeviceId(),
                "system.is-release-any"));
    }

    /**
     * No validation is performed for this page.
     *
     * @param event passed from tapestry framework
     */
    public void pageValidate(PageEvent event) {

    }

    public ToshibaBorder getBorder() {
        // Looks up the child component with id "border" and casts it to ToshibaBorder, so the page
        // template must declare that component.
        return (ToshibaBorder) getComponents().get("border");
    }

    public ToshibaLoginSession getSession() {
        return getBorder().getSession();
    }
}
