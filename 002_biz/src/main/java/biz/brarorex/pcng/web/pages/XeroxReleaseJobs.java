/*
 * Tapestry page that lists a logged-in user's held print jobs on a Xerox device's screen, one
 * screenful per page. Each render sends the headers the device needs and reads the screen size
 * from a request header. Unless the form is rewinding, it also finds the login session by the
 * device's remote address, fetches all held jobs and cuts out the current page. The stored
 * resolution drives how many rows fit on a page, the generated CSS and how much names are
 * shortened. previousPage and nextPage only move the page number, and the next render clamps it;
 * selectJob hands over to the single-job page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.tapestry.TapestryWebUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XeroxReleaseJobs extends BaseXeroxPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(XeroxReleaseJobs.class);

    /**
     * Limit for abbreviateUserName: commons-lang abbreviate cuts longer names to 17 characters
     * plus "...", giving 20 in all.
     */
    private static final int MAX_USERNAME_LENGTH = 20;

    public abstract ExtDeviceReleaseAPI getExtDeviceReleaseAPI();

    /**
     * Zero-based page index; previousPage and nextPage change it freely, and pageBeginRender pulls
     * it back into range.
     */
    public abstract int getPageNo();

    public abstract void setPageNo(int pageNo);

    public abstract void setPrintJobs(List<HeldPrintJob> printJobs);

    public abstract void setIsFirstPage(boolean isFirstPage);

    public abstract void setIsLastPage(boolean isLastPage);

    public abstract String getDeviceIP();

    public abstract void setDeviceIP(String deviceIP);

    public abstract String getSelectedJobId();

    /**
     * Two-element array of {width, height} set on every pageBeginRender. getStyle,
     * getUserColStyle, isSmallScreen and shortenDocName read it, so they can only run after render
     * has begun.
     */
    private int[] _resolution;

    /**
     * This method gets called at the start of API calls from a Xerox multi-function device (MFD).
     *
     * @see org.apache.tapestry.event.PageRenderListener#pageBeginRender(org.apache.tapestry.event.PageEvent)
     */
    @Override
    public void pageBeginRender(PageEvent event) {
        HttpServletRequest request = event.getRequestCycle().getRequestContext().getRequest();
        HttpServletResponse response = event.getRequestCycle().getRequestContext().getResponse();
        ConfigManager cm = getConfigManager();
        // Headers are set on every render, rewinding or not, because the device expects them in
        // each response.
        setXeroxHTTPHeaders(response, cm);
        _resolution = getScreenResolution(event.getRequestCycle().getRequestContext().getRequest());
        // During a rewind the listener methods run against the stored page state, so the session
        // lookup and job fetch are skipped.
        if (!event.getRequestCycle().isRewinding()) {
            logger.debug("Xerox release request headers: " + getHeadersString(request));

            // The device is identified by the request's remote address, and that same address keys
            // the login session lookup below.
            setDeviceIP(WebUtils.getRemoteIP(request, (biz.brarorex.pcng.service.ConfigManager) cm));

            XeroxManager.XeroxLoginSession session = getXeroxManager().getLoginSessionForWebRelease(getDeviceIP());
            setLoginSession(session);
            // With no session no job list is set, and isValidSession reports false.
            if (session != null) {

                // work out how many jobs we can show:
                int height = _resolution[1];
                // approximate number of job rows we can fit in
                int jobsPerPage = Math.max(1, (int) Math.round((height - 110) / 52.0) - 1);

                // All held jobs are fetched with -1 for both trailing arguments, and paging is
                // then done here with ListUtils.
                List<HeldPrintJob> totalJobs = getExtDeviceReleaseAPI().getHeldPrintJobs(
                        session.getDeviceId(), session.getUserName(), -1, -1);

                // Ceiling division: 17 jobs at 8 per page give 2 + 1 = 3 pages, while 16 give
                // exactly 2.
                int totalPages = (totalJobs.size() / jobsPerPage) + (totalJobs.size() % jobsPerPage > 0 ? 1 : 0);
                // previousPage can take the index below zero, so it is reset to the first page.
                if (getPageNo() < 0) {
                    setPageNo(0);
                }
                // The pageNo > 0 guard and the Math.max stop the page being set to -1 when there are
                // no jobs and totalPages is 0.
                if (getPageNo() > 0 && getPageNo() > totalPages - 1) {
                    // For example, with 3 pages a pageNo of 5 from repeated nextPage calls becomes
                    // 2.
                    setPageNo(Math.max(0, totalPages - 1));
                }
                setIsFirstPage(getPageNo() == 0);
                // With no jobs totalPages is 0, so page 0 counts as both first and last.
                setIsLastPage(getPageNo() >= totalPages - 1);
                // The offset is pageNo * jobsPerPage: page 2 at 8 per page starts at 16, leaving
                // one job out of 17.
                List<HeldPrintJob> jobs = ListUtils.applyOffsetAndLimit(totalJobs, getPageNo() * jobsPerPage, jobsPerPage);
                setPrintJobs(jobs);
            }
        }
    }

    /**
     * Builds one "name = value" line per request header, used only for the debug log above.
     */
    private String getHeadersString(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder();
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            sb.append(headerName).append(" = ").append(request.getHeader(headerName)).append("\n");
        }

        return sb.toString();
    }

    /**
     * Set the HTTP headers that the Xerox MFD requires in each server response.
     */
    public static void setXeroxHTTPHeaders(HttpServletResponse response, ConfigManager cm) {
        TapestryWebUtils.setNoCacheHeaders(response);
        // We only need to set this header if PCNG has been installed before Aug 1, 2011
        Date installDate = cm.getInstallDate();
        Calendar cal = Calendar.getInstance();
        // set(year, month, day, h, m, s) keeps the current milliseconds, so they are zeroed first
        // to make the cutoff exactly local midnight.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(2011, Calendar.AUGUST, 1, 0, 0, 0);
        Date lastAllowedDate = cal.getTime();
        // Strictly before: an install at the cutoff instant itself gets no header.
        if (installDate.before(lastAllowedDate)) {
            logger.debug("Installed before: " + Formatter.formatStandardDate(lastAllowedDate, null) + ", send AIP header");
            response.setHeader("Server-Ext", "FX-EWB-Compatible/2.0");
        }

        // Setup custom HTTP header
        String customHeader = cm.getString("ext-device.xerox.custom-http-header");
        if (StringUtils.isNotBlank(customHeader)) {
            logger.debug("Sending custom header: " + customHeader);
            // The limit of 2 splits only at the first "=", so "X-Foo=a=b" gives the name "X-Foo"
            // and the value "a=b". A value with no "=" yields one part and is logged and skipped.
            String[] parts = customHeader.split("=", 2);
            if (parts.length == 2) {
                response.setHeader(parts[0], parts[1]);
            } else {
                logger.debug("Invalid custom Xerox header: " + customHeader + ". Must be in format: name=value");
            }
        }
    }

    /**
     * Gets the screen resolution from the "device-ui-resolution" HTTP header, in the form
     * <code>WIDTH x HEIGHT</code>. Defaults to 800 x 600 if the header is missing or invalid.
     */
    public static int[] getScreenResolution(HttpServletRequest request) {
        // Defaults used when the header is absent, blank or not in WIDTH x HEIGHT form.
        int width = 800;
        int height = 600;

        // A digit run too long for an int throws NumberFormatException, which is caught and
        // logged. If only the height overflows, the parsed width is kept with the default height.
        try {
            String headerStr = StringUtils.trimToNull(request.getHeader("device-ui-resolution"));
            if (headerStr != null) {
                // matches() needs the whole trimmed value to fit, so "1024x768" and "1024 X 768"
                // pass, but "1024x768px" falls back to the defaults.
                Pattern regex = Pattern.compile("([\\d]+)\\s*x\\s*([\\d]+)", Pattern.CASE_INSENSITIVE);
                Matcher m = regex.matcher(headerStr);
                if (m.matches()) {
                    width = Integer.parseInt(m.group(1));
                    height = Integer.parseInt(m.group(2));
                }
            }
        } catch (Exception e) {
            logger.debug("Error parsing Xerox UI resolution", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Screen res: " + width + " x " + height);
        }
        return new int[]{width, height};
    }

    /**
     * Return correct style for the MFD's screen size.
     */
    public String getStyle() {
        // Uses the resolution stored by the last pageBeginRender.
        return getStyle(_resolution[0], _resolution[1]);
    }

    public String getUserColStyle() {
        // don't need full style length on small screens
        if (_resolution[0] < 800) {
            return "width: 70px;";
        }
        return "width: 140px;";
    }

    public boolean isSmallScreen() {
        // Uses the same 300-pixel height threshold that switches the body height in getStyle.
        return _resolution[1] < 300;
    }

    public static String getStyle(int width, int height) {
        // height with the footer and header tables removed - varies if screen is less than 300px high
        int bodyHeight = height - 110;
        // For example, a height of 600 gives a body of 490 pixels, while 240 gives 190.
        if (height < 300) {
            bodyHeight = height - 50;
        }

        // Only the header table width and the body div height change with the screen; the rest of
        // the CSS is fixed.
        String s = "#jobList th {\n"
                + "    padding: 3px;\n"
                + "    background-color: #ECE9D7;\n"
                + "    border-top: 1px solid white;\n"
                + "    border-left: 1px solid white;\n"
                + "    border-bottom: 1px solid #919B9C;\n"
                + "    border-right: 1px solid #919B9C;\n"
                + "    font-weight: bold;\n"
                + "    color: black;\n"
                + "}\n"
                + "#jobList td {\n"
                + "    padding: 3px;\n"
                + "}\n"
                + "#jobDetails tr {\n"
                + "    background-color: white;\n"
                + "}\n"
                + "#jobDetails td {\n"
                + "    padding: 3px;\n"
                + "}\n"
                + "#headerTable {\n"
                + "    width: " + width + "px;\n"
                + "    height: 42px;\n"
                + "    background-image:url('/images/device/xerox/background.png');\n"
                + "}\n"
                + "#header {\n"
                + "    font-size: 18pt;\n"
                + "    font-weight: bold;\n"
                + "    font-family: arial, helvetica, sans-serif;\n"
                + "}\n"
                + "#bodyDiv {\n"
                + "    height: " + bodyHeight + "px;\n"
                + "    border: 1px solid #919B9C;\n"
                + "    padding: 5px;\n"
                + "    margin-top: 0px;\n"
                + "    background-color: #F4F3EE;\n"
                + "}\n"
                + "input.button {\n"
                + "    width: 100px; height: 32px;\n"
                + "}";
        return s;
    }

    public void previousPage(IRequestCycle cycle) {
        // No lower bound here; a negative index is reset to 0 on the next render.
        setPageNo(getPageNo() - 1);
    }

    public void nextPage(IRequestCycle cycle) {
        // No upper bound here; pageBeginRender moves an index past the last page back to the last
        // page.
        setPageNo(getPageNo() + 1);
    }

    public void selectJob(IRequestCycle cycle) {
        // The single-job page stores the selected id and activates itself.
        XeroxReleaseSingleJob page = (XeroxReleaseSingleJob) cycle.getPage("XeroxReleaseSingleJob");
        page.showJob(getSelectedJobId());
    }

    /**
     * Check a login session exists for the device.
     */
    public boolean isValidSession() {
        return getLoginSession() != null;
    }

    public String getUserInfo() {
        if (getLoginSession() == null) {
            return "";
        }
        String userName = getLoginSession().getUserName();
        // The user name is passed as the single argument of the localised "logged-in-user"
        // message.
        return Messages.getString(getClass(), "XeroxRelease.logged-in-user", new String[]{userName});
    }

    public String getFooterInfo() {
        return ApplicationInfo.getInstance().getApplicationName() + " " + ApplicationInfo.getInstance().getVersion();
    }

    public String shortenDocName(String docName) {
        int width = _resolution[0];

        // The limit is 47 characters, or 22 on screens narrower than 800 pixels, and half of it
        // (23 or 11) is passed as the third argument.
        int maxDocName = 47;
        // narrow screens get a shorter document name
        if (width < 800) {
            maxDocName = 22;
        }

        return biz.brarorex.pcng.util.StringUtils.shortenDocName(docName, maxDocName, maxDocName / 2);
    }

    public String abbreviateUserName(String userName) {
        return StringUtils.abbreviate(userName, MAX_USERNAME_LENGTH);
    }

    public String formatTime(Date time) {
        // Short time style in the engine's locale, for example hours and minutes only.
        return DateFormat.getTimeInstance(DateFormat.SHORT, getEngine().getLocale()).format(time);
    }
}
