/*
 * Serves two JAX-RS GET endpoints whose figures come from a UsageCalculator built inside a
 * transaction by getUsageForUser. That method resolves the path username to a real user, the demo
 * data set, or a blank user standing for organisation totals. The dashboard endpoint flattens the
 * calculator into a key/value model of formatted figures, JSON arrays and graph scale settings,
 * and renders it through a JSP view. The tile endpoint first asks TileGenerator for a pre-built
 * tile by normalised username and tile number, and computes usage only when none exists.
 */
package biz.brarorex.pcng.web.environment;

import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.ScriptSets;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.papercut.server.lang.ext.device.EraserDevicesModel;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST controller for the environmental dashboard (dashboard/{username}, where the username may
 * also be "demo" or "all") and for the Windows Live Tile XML (livetile/{username}/{tilenumber}).
 */
@Path("/")
@SuppressWarnings("checkstyle:finalclass")
public final class EnvironmentalDashboardController {

    private static final Logger logger =
            LoggerFactory.getLogger(EnvironmentalDashboardController.class);

    /**
     * Reserved path usernames: "demo" yields generated sample data unless a real user of that name
     * is found, and "all" yields organisation totals.
     */
    public static final String DEMO_PAGE_NAME = "demo";
    public static final String ORG_PAGE_NAME = "all";

    /**
     * Request and response are constructor-injected and used by both endpoints for headers,
     * locale, remote address and base URL.
     */
    private final HttpServletRequest httpRequest;

    private final HttpServletResponse httpResponse;

    private final EraserDevicesModel eraserDevicesModel;

    private final ConfigManager configManager;

    private final UserManager userManager;

    private final TransactionHelper transactionHelper;

    private final CreditUtilities creditUtilities;

    private final ScriptSets scriptSets;

    @Inject
    public EnvironmentalDashboardController(
        HttpServletRequest httpRequest,
        HttpServletResponse httpResponse,
        EraserDevicesModel eraserDevicesModel,
        ConfigManager configManager,
        UserManager userManager,
        TransactionHelper transactionHelper,
        CreditUtilities creditUtilities,
        ScriptSets scriptSets
    ) {
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
        this.eraserDevicesModel = eraserDevicesModel;
        this.configManager = configManager;
        this.userManager = userManager;
        this.transactionHelper = transactionHelper;
        this.creditUtilities = creditUtilities;
        this.scriptSets = scriptSets;
    }

    /**
     * The "unknown" default is the same value getUser skips lookup for, which leads to
     * organisation-only figures.
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("dashboard/{username}")
    public Response getDashboard(
        @DefaultValue("unknown") @PathParam("username") final String username
    ) {
        WebUtils.setNoCacheHeaders(httpResponse);
        WebUtils.setIECompatibilityHeaders(httpRequest, httpResponse);

        logger.debug("getDashboard: user={} ip={}", username, httpRequest.getRemoteAddr());

        // The request locale is read inside the transaction and used only for the calculator. The
        // dates and environmental strings below use l, the JVM default locale.
        UsageCalculator usage = transactionHelper.runInTransaction(() -> {
            final Locale requestLocale = httpRequest.getLocale();
            return getUsageForUser(username, requestLocale);
        });

        Locale l = Locale.getDefault();

        Map<String, Object> model = Maps.newHashMap();
        model.put("cache-serial", ApplicationInfo.getInstance().getCacheSerial());

        // trimToEmpty turns a null name into "", and the blank user made for organisation pages
        // also yields "".
        model.put("username", StringUtils.trimToEmpty(usage.getUser().getUserName()));
        PrintStatistics ups = usage.getUser().getPrintStatistics();
        model.put("mySheetsWeek", usage.fmtInt(usage.getMyWeeklySheets()));
        model.put("mySheetsMonth", usage.fmtInt(usage.getMyMonthlySheets()));
        model.put("myCostsMonth", usage.fmtCurrency(usage.getMyMonthlyCost()));

        // Personal stats use the user's all-time sheet count since the statistics reset date,
        // while the organisation stats below use the all-time total since install.
        addEnvStats(model, "my", ups.getTotalSheets(), ups.getResetDate(), l);

        int[] myWeeklySheets = usage.getMyLast4WeeksSheets();
        // Serialised by hand as a JSON number array, so {3, 5, 8, 2} becomes "[3,5,8,2]".
        model.put("myWeeklySheetsJSON", "[" + Joiner.on(',').join(Ints.asList(myWeeklySheets)) + "]");

        addEnvStats(model, "org", usage.getOrgAllTimeSheets(), usage.getInstallDate(), l);

        int[] orgWeeklyAvgSheets = usage.getOrgsLast4WeeksAverageSheets();
        model.put(
            "orgWeeklySheetsAvgJSON",
            "[" + Joiner.on(',').join(Ints.asList(orgWeeklyAvgSheets)) + "]"
        );

        // Calc graph scaling params

        int steps = 5;
        // Ints.max rejects an empty array, so both four-week arrays must hold at least one value.
        // Trace for a largest value of 45: 1.2*45 = 54, 54/5 = 10.8, rounded up to 11, then
        // rounded down below to 10; 45 < 10*5 keeps 5 steps. For 50 the width is also 10, but 50
        // >= 50 adds a sixth step.
        int maxVal = Math.max(Ints.max(myWeeklySheets), Ints.max(orgWeeklyAvgSheets));
        // The 1.20 factor leaves headroom above the largest bar. When every value is 0 the width
        // is clamped to 1, and the rounding below then makes it 5.
        int stepWidth = Math.max(1, (int) Math.ceil((1.20d * maxVal) / steps));

        // Round down to a multiple of 5 sheets, at least 5.
        stepWidth = Math.max(1, (stepWidth / 5)) * 5;

        // If the largest value reaches the top of the axis, add another step.
        if (maxVal >= (stepWidth * steps)) {
            // At most one step is ever added.
            steps = steps + 1;
        }

        model.put("graphScaleSteps", steps);
        model.put("graphScaleStepWidth", stepWidth);

        // Stays 0 when no eraser is enabled, so the key is always present in the model.
        int orgErasedSheets = 0;

        if (eraserDevicesModel.anyErasersEnabled()) {
            // The long total is narrowed to int by a cast, which wraps for counts above
            // Integer.MAX_VALUE.
            orgErasedSheets = (int) eraserDevicesModel.getTotalNumberOfErasedSheets();
            model.put("eraserInfoText1", "By erasing pages your organization has saved");
            model.put("eraserInfoText2", "sheets and ");
            String savings = creditUtilities.formatCO2ProducedMedium(orgErasedSheets, l);
            // The value then carries HTML subscript markup, e.g. "CO2" becomes "CO<sub>2</sub>".
            model.put("eraserSavingsText", savings.replace("CO2", "CO<sub>2</sub>"));
        }

        model.put("orgErasedSheets", orgErasedSheets);

        ApplicationInfo appInfo = ApplicationInfo.getInstance();

        // Whether the footer shows follows the application's brand flag.
        model.put("footerDisplay", appInfo.isPaperCutBrand());
        model.put("footerUrl", ApplicationInfo.getInstance().getApplicationURL());
        model.put("footerName", ApplicationInfo.getInstance().getApplicationName());

        // "today" and both since-dates use the "dd MMM, yyyy" pattern in the JVM default locale.
        model.put("today", formatDashboardDate(new Date(), l));
        model.put("tileLocale", l.toString());
        model.put("jQueryScripts", scriptSets.jQueryScripts());

        logger.debug("Dashboard data: {}", model);

        // Jersey's JSP MVC feature renders /dashboard.jsp with this map as its model.
        return Response.ok(new Viewable("/dashboard.jsp", model)).build();
    }

    /**
     * Writes four entries named by the prefix, so "org" gives orgSinceDate, orgBulbHours, orgTrees
     * and orgCo2Grams. The three figures are derived by CreditUtilities from the same sheet count.
     */
    private void addEnvStats(
        final Map<String, Object> map,
        String namePrefix,
        int sheets,
        Date sinceDate,
        Locale locale
    ) {
        String bulbHoursString = creditUtilities.formatEquivalentBulbHoursMedium(sheets, locale);
        String treesString = creditUtilities.formatTreesConsumedShort(sheets, locale);
        String gramsCO2String = creditUtilities.formatCO2ProducedMedium(sheets, locale);

        map.put(namePrefix + "SinceDate", formatDashboardDate(sinceDate, locale));
        map.put(namePrefix + "BulbHours", bulbHoursString);
        map.put(namePrefix + "Trees", treesString);
        map.put(namePrefix + "Co2Grams", gramsCO2String.replace("CO2", "CO<sub>2</sub>"));
    }

    private String formatDashboardDate(Date d, Locale locale) {
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("dd MMM, yyyy", locale);
        // A null date yields "" rather than throwing.
        return d == null ? "" : f.format(d);
    }

    /**
     * tilenumber must parse as an int, or the JAX-RS runtime rejects the request before this
     * method runs.
     */
    @GET
    @Path("livetile/{username}/{tilenumber}")
    @Produces(MediaType.APPLICATION_XML)
    public Response getLiveTile(
        @PathParam("username") final String inputUserName,
        @PathParam("tilenumber") final int tileNumber,
        @DefaultValue("") @QueryParam("locale") final String locale
    ) {
        WebUtils.setNoCacheHeaders(httpResponse);

        logger.debug(
            "environment/livetile/{}/{}  IP: {}",
            inputUserName,
            tileNumber,
            httpRequest.getRemoteAddr()
        );

        // The pre-built lookup uses the normalised name, while the fallback below passes the raw
        // name, which getUser normalises itself.
        String tile = TileGenerator.getPreBuiltTile(normalizeUserName(inputUserName), tileNumber);

        if (tile == null) {
            UsageCalculator usage = transactionHelper.runInTransaction(() -> {
                Locale l = parseLocale(locale);

                // Any non-English language is replaced, so "de_DE" becomes Locale.US while "en_GB"
                // stays as parsed.
                if (!"en".equals(l.getLanguage())) {
                    logger.debug("Using US locale, not: {}", l);
                    l = Locale.US;
                }
                return getUsageForUser(inputUserName, l);
            });
            if (usage != null) {
                String baseUrl = WebUtils.getBaseUrl(httpRequest);
                // The tile is built with the calculator's locale and the base URL of this request.
                tile = TileGenerator.getTile(
                    new TileGenerator.TileContext(baseUrl, usage.getLocale(), usage),
                    tileNumber
                );
            }
        }
        // The tile number is echoed in the X-WNS-Tag header. If no tile was found or built, the
        // body is null.
        return Response.ok(tile).header("X-WNS-Tag", Integer.toString(tileNumber)).build();
    }

    /**
     * Blank input and any string LocaleUtils rejects with IllegalArgumentException both end at the
     * JVM default locale. For example, "en_US" parses, while "english" falls back.
     */
    private Locale parseLocale(final String locale) {
        Locale l = null;

        if (StringUtils.isNotBlank(locale)) {
            try {
                l = LocaleUtils.toLocale(locale);
            } catch (IllegalArgumentException e) {
                // ignore, falls back to the default locale
            }
        }

        if (l == null) {
            l = Locale.getDefault();
        }
        return l;
    }

    private String normalizeUserName(String inputUserName) {
        return UserUtils.normaliseUsername(inputUserName);
    }

    /**
     * Returns null for the literal "unknown" without a lookup. getUsageForUser treats any null
     * result as no matching user.
     */
    private User getUser(String inputUserName) {
        User user = null;
        if (!"unknown".equals(inputUserName)) {
            String normalizedUsername = normalizeUserName(inputUserName);
            user = getUserManager().getUser(normalizedUsername);
        }
        return user;
    }

    private UserManager getUserManager() {
        return this.userManager;
    }

    /**
     * Precedence: "all", or the feature switched off, gives a blank totals user before any lookup,
     * even for "demo". Otherwise "demo" reaches demo data only when no real user of that name is
     * found, and any other miss also falls back to a blank user.
     */
    private UsageCalculator getUsageForUser(final String inputUserName, Locale l) {
        User user;

        // The config read defaults to true, so the feature counts as enabled unless it is set
        // otherwise.
        if (ORG_PAGE_NAME.equals(inputUserName)
            || !configManager.getBoolean("user.environmental-impact.enable", true)) {
            // Always succeeds and shows totals
            user = new User("");
        } else {
            user = getUser(inputUserName);
        }

        int erasedSheets = 0;

        // Computed once here, so the demo and real calculators receive the same erased-sheet
        // count.
        if (eraserDevicesModel.anyErasersEnabled()) {
            erasedSheets = (int) eraserDevicesModel.getTotalNumberOfErasedSheets();
        }

        if (user == null) {
            if (DEMO_PAGE_NAME.equals(inputUserName)) {
                logger.debug("Generate demo usage data.");
                return UsageCalculator.getDemoUsage(
                    configManager,
                    creditUtilities,
                    l,
                    erasedSheets
                );
            } else {
                logger.debug("Could not find user '{}'. Display dashboard with only org data.", inputUserName);
                user = new User("");
            }
        }

        return UsageCalculator.construct(configManager, creditUtilities, user, l, erasedSheets);
    }
}
