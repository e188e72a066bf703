/*
 * Renders the device-browser page for one held print job and handles printing, cancelling and
 * returning to the list. It reuses the list page's static helpers for headers, resolution and
 * style. On every render it finds the login session by the device's remote address and loads the
 * job whose id showJob() stored. printJob and cancelJob act for the session's device and user, and
 * both can end on the list page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nullable;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class XeroxReleaseSingleJob extends BaseXeroxPage implements PageRenderListener {

    /**
     * Set on every render from the request header and read by getStyle and isSmallScreen.
     */
    private int[] _resolution;

    public abstract ExtDeviceReleaseAPI getExtDeviceReleaseAPI();

    public abstract String getJobId();

    public abstract void setJobId(String jobId);

    public abstract void setPrintJob(@Nullable HeldPrintJob printJob);

    public abstract void setMessage(String message);

    @Override
    public void pageBeginRender(PageEvent event) {
        final HttpServletRequest req = JakartaAdapters.asJakarta(event.getRequestCycle().getRequestContext().getRequest());
        final HttpServletResponse resp =
                JakartaAdapters.asJakarta(event.getRequestCycle().getRequestContext().getResponse());
        XeroxReleaseJobs.setXeroxHTTPHeaders(resp, getConfigManager());
        _resolution = XeroxReleaseJobs.getScreenResolution(req);

        // The session is looked up by the device address on every render, including rewinds,
        // found as the list page finds it. Without a session, the login session and job are left
        // unset.
        final String deviceIP = WebUtils.getRemoteIP(req, (biz.brarorex.pcng.service.ConfigManager) getConfigManager());
        final XeroxManager.XeroxLoginSession session = getXeroxManager().getLoginSessionForWebRelease(deviceIP);
        if (session != null) {
            setLoginSession(session);
            // The job id comes from showJob(), and the lookup is scoped to the session's device
            // and user.
            setPrintJob(getExtDeviceReleaseAPI().getHeldPrintJob(
                    session.getDeviceId(), session.getUserName(), getJobId()));
        }
    }

    public void showJob(String selectedJobId) {
        // The id is stored before the page is activated, so the following render loads that job.
        setJobId(selectedJobId);
        getRequestCycle().activate(this);
    }

    public void printJob(IRequestCycle cycle) {
        JobReleaseResponse response = getExtDeviceReleaseAPI().releaseHeldPrintJob(getLoginSession().getDeviceId(), getLoginSession().getUserName(), getJobId());
        JobReleaseStatus status = response.status;
        // On success the user returns to the list and on no credit a message is shown; any other
        // status stays on this page with no message set here.
        if (status == JobReleaseStatus.SUCCESS) {
            back(cycle);
        }
        if (status == JobReleaseStatus.NO_CREDIT) {
            setMessage(getMessage("not_enough_credit"));
        }
    }

    public void cancelJob(IRequestCycle cycle) {
        // The job is cancelled only if it is still held for this session's device and user, since
        // cancelHeldPrintJob takes the job id alone; the list page is shown either way.
        if (getLoginSession() != null
                && getExtDeviceReleaseAPI().getHeldPrintJob(
                        getLoginSession().getDeviceId(), getLoginSession().getUserName(), getJobId()) != null) {
            getExtDeviceReleaseAPI().cancelHeldPrintJob(getJobId());
        }
        back(cycle);
    }

    public void back(IRequestCycle cycle) {
        // Activates the list page, which reloads and repaginates the jobs when it renders.
        final XeroxReleaseJobs page = (XeroxReleaseJobs) cycle.getPage("XeroxReleaseJobs");
        cycle.activate(page);
    }

    public String getStyle() {
        return XeroxReleaseJobs.getStyle(_resolution[0], _resolution[1]);
    }

    public boolean isSmallScreen() {
        return _resolution[1] < 300;
    }

    public String getFooterInfo() {
        return ApplicationInfo.getInstance().getApplicationName() + " " + ApplicationInfo.getInstance().getVersion();
    }

    public String formatTime(Date time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, getEngine().getLocale()).format(time);
    }

}
