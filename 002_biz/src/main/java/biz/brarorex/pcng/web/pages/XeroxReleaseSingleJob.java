/*
 * Detail page for one held print job on a Xerox device. It is reached through showJob, which
 * stores the job id and activates this page. Each render resends the device headers, reads the
 * screen size and refetches the job for the session found by the device's remote address.
 * printJob, cancelJob and back act on the stored id and session and return to the job list page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;

import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class XeroxReleaseSingleJob extends BaseXeroxPage implements PageRenderListener {

    public abstract ExtDeviceReleaseAPI getExtDeviceReleaseAPI();

    public abstract String getJobId();

    public abstract void setJobId(String jobId);

    public abstract void setPrintJob(@Nullable HeldPrintJob printJob);

    public abstract void setMessage(String message);

    /**
     * {width, height} from the latest pageBeginRender, read by getStyle and isSmallScreen.
     */
    private int[] _resolution;

    @Override
    public void pageBeginRender(PageEvent event) {
        HttpServletRequest req = event.getRequestCycle().getRequestContext().getRequest();
        HttpServletResponse resp = event.getRequestCycle().getRequestContext().getResponse();
        XeroxReleaseJobs.setXeroxHTTPHeaders(resp, getConfigManager());
        _resolution = XeroxReleaseJobs.getScreenResolution(req);

        // The session here is keyed on the device address found as the list page finds it.
        String deviceIP = WebUtils.getRemoteIP(req, (biz.brarorex.pcng.service.ConfigManager) getConfigManager());
        XeroxManager.XeroxLoginSession session = getXeroxManager().getLoginSessionForWebRelease(deviceIP);

        // Without a session neither the login session nor the job is set on this render.
        if (session != null) {
            setLoginSession(session);
            setPrintJob(getExtDeviceReleaseAPI().getHeldPrintJob(
                    session.getDeviceId(), session.getUserName(), getJobId()));
        }
    }

    public void showJob(String selectedJobId) {
        setJobId(selectedJobId);
        getRequestCycle().activate(this);
    }

    public void printJob(IRequestCycle cycle) {
        JobReleaseResponse response = getExtDeviceReleaseAPI().releaseHeldPrintJob(getLoginSession().getDeviceId(),
                getLoginSession().getUserName(), getJobId());
        // Only SUCCESS returns to the list, and NO_CREDIT stays on this page with a message. Any
        // other status leaves the page as it is with no message.
        JobReleaseStatus status = response.status;
        if (status == JobReleaseStatus.SUCCESS) {
            back(cycle);
        }
        if (status == JobReleaseStatus.NO_CREDIT) {
            setMessage(getMessage("not_enough_credit"));
        }
    }

    public void cancelJob(IRequestCycle cycle) {
        XeroxManager.XeroxLoginSession session = getLoginSession();
        // The job is cancelled only when the lookup for this session's device and user still
        // returns it; either way the list page is shown next.
        if (session != null && getExtDeviceReleaseAPI().getHeldPrintJob(
                session.getDeviceId(), session.getUserName(), getJobId()) != null) {
            getExtDeviceReleaseAPI().cancelHeldPrintJob(getJobId());
        }
        back(cycle);
    }

    public void back(IRequestCycle cycle) {
        XeroxReleaseJobs page = (XeroxReleaseJobs) cycle.getPage("XeroxReleaseJobs");
        cycle.activate(page);
    }

    public String getStyle() {
        // Reuses the list page's CSS so both pages size themselves to the screen the same way.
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
