/*
 * Renders the device-browser page that lists a user's held print jobs, one screen-sized page at a
 * time. On each render it sets no-cache and compatibility headers and reads the screen resolution
 * from a request header. Outside the rewind pass it finds the login session by the device's remote
 * address, then loads and slices the user's held jobs. The resolution drives the page size, the
 * generated stylesheet, column widths and document-name length. previousPage and nextPage only
 * move the page number, and the next render clamps it into range. selectJob hands the chosen job
 * id to the single-job page, which reuses the static header, resolution and style helpers.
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

import io.atlassian.util.adapter.jakarta.JakartaAdapters;
import io.atlassian.util.adapter.javax.JavaXAdapters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XeroxReleaseJobs extends BaseXeroxPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(XeroxReleaseJobs.class);

    /**
     * Usernames longer than this are cut by abbreviate() to this length, ending in an ellipsis.
     */
    private static final int MAX_USERNAME_LENGTH = 20;

    /**
     * Width and height set on every render and read by the style and layout helpers during the
     * same render.
     */
    private int[] _resolution;

    public abstract ExtDeviceReleaseAPI getExtDeviceReleaseAPI();

    public abstract int getPageNo();


    public abstract void setPageNo(int pageNo);

    public abstract void setPrintJobs(List<HeldPrintJob> printJobs);

    public abstract void setIsFirstPage(boolean isFirstPage);

    public abstract void setIsLastPage(boolean isLastPage);

    public abstract String getDeviceIP();
    public abstract void setDeviceIP(String deviceIP);
    public abstract String getSelectedJobId();

    @Override
    public void pageBeginRender(PageEvent event) {
        HttpServletRequest request = JakartaAdapters.asJakarta(event.getRequestCycle().getRequestContext().getRequest());
        HttpServletResponse response = JakartaAdapters.asJakarta(event.getRequestCycle().getRequestContext().getResponse());

        final ConfigManager cm = getConfigManager();
        setXeroxHTTPHeaders(response, cm);

        // Set on rewind passes too, so the helpers below have a resolution whichever pass runs.
        _resolution = getScreenResolution(JakartaAdapters.asJakarta(event.getRequestCycle().getRequestContext().getRequest()));

        // On the rewind pass, listeners such as previousPage run instead; the session and job list
        // are loaded only when rendering.
        if (!event.getRequestCycle().isRewinding()) {
            logger.debug("Xerox release request headers: {}", getHeadersString(request));
            setDeviceIP(WebUtils.getRemoteIP(request, (biz.brarorex.pcng.service.ConfigManager) cm));
            // Null means no user is logged in at this device address; it is still stored, so
            // isValidSession() reports false.
            final XeroxManager.XeroxLoginSession session =
                    getXeroxManager().getLoginSessionForWebRelease(getDeviceIP());
            setLoginSession(session);
            if (session != null) {
                // Pagination
                final int height = _resolution[1];
                // Example: a height of 600 gives round(490 / 52.0) = 9, minus 1 = 8 jobs per page.
                // A height of 100 gives round(-0.19) - 1 = -1, which is raised to the minimum of
                // 1.
                final int jobsPerPage = Math.max(1, (int) Math.round((height - 110) / 52.0) - 1);
                // The whole list returned is counted and sliced here, so paging is done in memory.
                final List<HeldPrintJob> totalJobs = getExtDeviceReleaseAPI()
                        .getHeldPrintJobs(session.getDeviceId(), session.getUserName(), -1, -1);
                // Ceiling division: 17 jobs at 8 per page gives 2 + 1 = 3 pages, and no jobs gives
                // 0 pages.
                final int totalPages = totalJobs.size() / jobsPerPage + (totalJobs.size() % jobsPerPage > 0 ? 1 : 0);
                // previousPage can push the number below zero; it is clamped back here.
                if (getPageNo() < 0) {
                    setPageNo(0);
                }
                // A page past the end, from nextPage or a shrinking job list, moves to the last
                // page; with 0 pages, max() keeps it at 0.
                if (getPageNo() > 0 && getPageNo() > totalPages - 1) {
                    setPageNo(Math.max(0, totalPages - 1));
                }
                setIsFirstPage(getPageNo() == 0);
                // With 0 pages, page 0 is both first and last, since 0 >= -1.
                setIsLastPage(getPageNo() >= totalPages - 1);

                // Example: page 2 at 8 per page starts at offset 16 and takes up to 8 jobs.
                final List<HeldPrintJob> jobs = ListUtils.applyOffsetAndLimit(totalJobs,
                        getPageNo() * jobsPerPage, jobsPerPage);
                setPrintJobs(jobs);
            }
        }
    }

    /**
     * Builds one "name = value" line per request header for debug logging; a header with several
     * values shows only the first, as getHeader returns.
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
     * Sets the required headers for Xerox devices.
     * <p>Firstly, set no caching headers so that the browser always gets the latest login screen from
     * the server, rather than showing a cached one of a user that logged out.</p>
     * Secondly, set the legacy AIP compatibility header if the install date was before 1st August 2011.
     * Thirdly, set the custom header configured as name=value, if any.
     *
     * @param response the response for which headers are being set
     * @param cm       the config manager that knows the install time
     */
    public static void setXeroxHTTPHeaders(HttpServletResponse response, ConfigManager cm) {
        TapestryWebUtils.setNoCacheHeaders(JavaXAdapters.asJavaX(response));

        Date installDate = cm.getInstallDate();
        Calendar cal = Calendar.getInstance();
        // Milliseconds are zeroed because the six-argument set() leaves them untouched, which
        // makes the cutoff exact to the second in the default time zone.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(2011, Calendar.AUGUST, 1, 0, 0, 0);
        Date lastAllowedDate = cal.getTime();
        // Installations from before the cutoff tell the device that the server is AIP compatible
        if (installDate.before(lastAllowedDate)) {
            logger.debug("Installed before: {}, send AIP header",
                    Formatter.formatStandardDate(lastAllowedDate, null));
            response.setHeader("Server-Ext", "FX-EWB-Compatible/2.0");
        }

        final String customHeader = cm.getString("ext-device.xerox.custom-http-header");
        if (StringUtils.isNotBlank(customHeader)) {
            logger.debug("Sending custom header: {}", customHeader);
            // The limit of 2 splits only at the first '=', so "Name=a=b" sends header Name with
            // value "a=b"; text without '=' is logged and ignored.
            String[] headerParts = customHeader.split("=", 2);
            if (headerParts.length == 2) {
                response.setHeader(headerParts[0], headerParts[1]);
            } else {
                logger.debug("Invalid custom Xerox header: {}. Must be in format: name=value",
                        customHeader);
            }
        }
    }

    /**
     * Gets the client resolution as sent by the Xerox browser.
     * @return an array of size 2, with the width as element 0 and height as element 1
     */
    public static int[] getScreenResolution(HttpServletRequest request) {
        /* Default resolution is 800x600 */
        int width = 800;
        int height = 600;
        try {
            /* The device-ui-resolution header holds the UI resolution as WIDTHxHEIGHT */
            String headerStr = StringUtils.trimToNull(request.getHeader("device-ui-resolution"));
            if (headerStr != null) {
                // matches() needs the whole trimmed value to fit, for example "1024 x 768" or
                // "1024X768"; anything else keeps the 800x600 default.
                final Pattern regex = Pattern.compile("([\\d]+)\\s*x\\s*([\\d]+)", Pattern.CASE_INSENSITIVE);
                final Matcher m = regex.matcher(headerStr);
                if (m.matches()) {
                    width = Integer.parseInt(m.group(1));
                    height = Integer.parseInt(m.group(2));
                }
            }
        } catch (final Exception e) {
            logger.debug("Error parsing Xerox UI resolution", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Screen res: {} x {}", width, height);
        }
        return new int[] { width, height };
    }

    public String getStyle() {
        return getStyle(_resolution[0], _resolution[1]);
    }

    public String getUserColStyle() {
        if (_resolution[0] < 800) {
            return "width: 70px;";
        }
        return "width: 140px;";
    }

    /**
     * A screen under 300 pixels tall counts as small, the same threshold getStyle uses for the
     * body height.
     */
    public boolean isSmallScreen() {
        return _resolution[1] < 300;
    }

    public static String getStyle(int width, int height) {
        // The body keeps the height left after 110 pixels, or after 50 on screens under 300 tall:
        // 600 gives 490, and 240 gives 190.
        int bodyHeight = height - 110;
        if (height < 300) {
            bodyHeight = height - 50;
        }
        // Only the header width and the body height vary; the rest of the stylesheet is fixed.
        return "#jobList th {\n" +
                "    padding: 3px;\n" +
                "    background-color: #ECE9D7;\n" +
                "    border-top: 1px solid white;\n" +
                "    border-left: 1px solid white;\n" +
                "    border-bottom: 1px solid #919B9C;\n" +
                "    border-right: 1px solid #919B9C;\n" +
                "    font-weight: bold;\n" +
                "    color: black;\n" +
                "}\n" +
                "#jobList td {\n" +
                "    padding: 3px;\n" +
                "}\n" +
                "#jobDetails tr {\n" +
                "    background-color: white;\n" +
                "}\n" +
                "#jobDetails td {\n" +
                "    padding: 3px;\n" +
                "}\n" +
                "#headerTable {\n" +
                "    width: " + width + "px;\n" +
                "    height: 42px;\n" +
                "    background-image:url('/images/device/xerox/background.png');\n" +
                "}\n" +
                "#header {\n" +
                "    font-size: 18pt;\n" +
                "    font-weight: bold;\n" +
                "    font-family: arial, helvetica, sans-serif;\n" +
                "}\n" +
                "#bodyDiv {\n" +
                "    height: " + bodyHeight + "px;\n" +
                "    border: 1px solid #919B9C;\n" +
                "    padding: 5px;\n" +
                "    margin-top: 0px;\n" +
                "    background-color: #F4F3EE;\n" +
                "}\n" +
                "input.button {\n" +
                "    width: 100px; height: 32px;\n" +
                "}";
    }

    public void previousPage(IRequestCycle cycle) {
        // May reach -1; pageBeginRender clamps it on the following render.
        setPageNo(getPageNo() - 1);
    }

    public void nextPage(IRequestCycle cycle) {
        // Not bounded here; the next render moves it back to the last page if it passes the end.
        setPageNo(getPageNo() + 1);
    }

    public void selectJob(IRequestCycle cycle) {
        // The list page's selected job id is passed on, and showJob() activates the single-job
        // page.
        final XeroxReleaseSingleJob page = (XeroxReleaseSingleJob) cycle.getPage("XeroxReleaseSingleJob");
        page.showJob(getSelectedJobId());
    }

    public boolean isValidSession() {
        return getLoginSession() != null;
    }

    public String getUserInfo() {
        // Empty when no one is logged in; otherwise the localized message is filled with the
        // session's username.
        if (getLoginSession() == null) {
            return "";
        }
        final String userName = getLoginSession().getUserName();
        return Messages.getString(getClass(), "XeroxRelease.logged-in-user", new String[] { userName });
    }

    public String getFooterInfo() {
        return ApplicationInfo.getInstance().getApplicationName() + " " + ApplicationInfo.getInstance().getVersion();
    }

    public String shortenDocName(String docName) {
        int width = _resolution[0];
        // 47 characters on screens 800 wide or more and 22 below, with half of the limit (23 or
        // 11) passed as the third argument.
        int maxDocName = 47;
        if (width < 800) {
            maxDocName = 22;
        }
        return biz.brarorex.pcng.util.StringUtils.shortenDocName(docName, maxDocName, maxDocName / 2);
    }

    public String abbreviateUserName(String userName) {
        return org.apache.commons.lang.StringUtils.abbreviate(userName, MAX_USERNAME_LENGTH);
    }

    public String formatTime(Date time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, getEngine().getLocale()).format(time);
    }

}
