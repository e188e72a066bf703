/*
 * Serves the JSON endpoints of mobile release: a user logs in with a password or an auth cookie,
 * lists printers, views held print jobs for one printer, and releases or cancels those jobs. A
 * successful login creates a MobileReleaseSession and stores it in one static Guava cache, keyed
 * by session id. Every other endpoint takes a sessionId query parameter and first passes it
 * through getAndValidateSession, which answers 403 when the session is unknown or has expired.
 * Service beans are looked up by name from the Spring web context on each call, and the database
 * work runs inside TransactionHelper.runInTransaction blocks.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.JerseyCacheFilterFactory.CacheControlHeader;
import biz.brarorex.pcng.webservices.rest.mobilerelease.HeldJobViewModel;
import biz.brarorex.pcng.webservices.rest.mobilerelease.MobileReleaseSession;
import biz.brarorex.pcng.webservices.rest.mobilerelease.PrinterViewModel;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@DefaultAnnotation(Nonnull.class)
@Path(value = MobileReleaseResource.PATH)
public class MobileReleaseResource {

    private static final Log logger = LogFactory.getLog(MobileReleaseResource.class);

    public static final String PATH = "/internal/mobilerelease";

    @Context
    private ServletContext _servletContext;
    @Context
    private HttpServletRequest _httpRequest;
    @Context
    private HttpServletResponse _httpResponse;

    /**
     * Shared by all requests and instances through the static field. It is created lazily by
     * getSessions and is never reassigned after that.
     */
    private static Cache<String, MobileReleaseSession> _sessions;

    /**
     * The method is synchronized on the class, so concurrent first calls build only one cache. The
     * timeout is read from config only on the call that creates the cache; later changes to
     * mobile-release.session-timeout-mins have no effect until the process restarts.
     */
    private synchronized static Cache<String, MobileReleaseSession> getSessions(ConfigManager configManager) {
        if (_sessions == null) {
            final int minsIn24Hours = 1440;
            // create the session cache
            int timeout = configManager.getIntegerWithDefault("mobile-release.session-timeout-mins", minsIn24Hours); // defaults to 1 day
            // expireAfterAccess means each lookup or put resets the clock. With the default of
            // 1440 minutes, the timeout is 1440*60 = 86400 seconds, so a session dies after a full
            // day without use.
            _sessions = CacheBuilder.newBuilder()
            .expireAfterAccess(timeout*60, TimeUnit.SECONDS)
            .build();
        }
        return _sessions;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/{username}/log-in")
    @CacheControlHeader("no-cache")
    public MobileReleaseAuthenticationResponse logIn(
    @PathParam("username") final String inputUsername,
            @FormParam("password") String passwordBase64,
            @FormParam("authCookie") String authCookie) {
        // Used only in the debug log and in the failed-cookie log inside authenticateAuthCookie.
        final String remoteIP = _httpRequest.getRemoteAddr();
        if (logger.isDebugEnabled()) {
            logger.debug("Performing Mobile Release login for: " + inputUsername + " from " + remoteIP + ". Has password: " + StringUtils.isNotBlank(passwordBase64) + ", Has authCookie: " + StringUtils.isNotBlank(authCookie));
        }

        // Check if Mobile Release is enabled
        if (!getConfigManager().getBoolean("mobile-release.enable")) {
            // Mobile release is disabled so login attempt is not allowed.
            return MobileReleaseAuthenticationResponse.failed(getMessage("login-not-allowed"));
        }

        // A non-blank cookie takes precedence: any password sent with it is ignored, and the
        // cookie path alone decides the result.
        if (StringUtils.isNotBlank(authCookie)) {
            return authenticateAuthCookie(authCookie, inputUsername, remoteIP);
        }
        // Both the username and the password must be present. The checks after this point assume
        // neither is blank.
        if (StringUtils.isBlank(inputUsername) || StringUtils.isBlank(passwordBase64)) {
            // Missing credentials, login failed.
            return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"));
        }
        // A null result from decodeBase64 is also caught by the isBlank check below.
        final String password = decodeBase64(passwordBase64);
        if (StringUtils.isBlank(password)) {
            return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"));
        }

        return getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<MobileReleaseAuthenticationResponse>() {
            @Override
            public MobileReleaseAuthenticationResponse run() {
                // An unknown user fails here without calling the authentication manager, and gets
                // the same "login-failed" message as a wrong password.
                User user = getUserManager().getUser(inputUsername);
                if (user != null) {
                    UserAuthenticationResponse authResponse = getAuthenticationManager().authenticateUser(inputUsername, password);
                    if (authResponse.isValid()) {
                        // The user is allowed to access to Mobile Release.
                        // Create the session
                        MobileReleaseSession session = new MobileReleaseSession(authResponse.getRealUserName());
                        getSessions(getConfigManager()).put(session.getSessionId(), session);
                        // generate auth cookie
                        ClientManager.ClientAuthCookie cac = getClientManager().generateAuthCookie(session.getUsername());
                        // A single attribute holds the hash, so each password login replaces the
                        // previous hash. After that, only a cookie whose calculated hash equals
                        // the newest stored value passes authenticateAuthCookie. Only the hash is
                        // kept on the user; the plain cookie is returned to the client.
                        user.getAttributes().setString("mobile-release-auth-cookie-hash", cac.getHashedCookie());
                        return MobileReleaseAuthenticationResponse.authenticated(authResponse.getRealUserName(), session.getSessionId(), cac.getCookie());
                    }
                }
                // Unknown user or invalid credentials.
                return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"));
            }
        });
    }

    private MobileReleaseAuthenticationResponse authenticateAuthCookie(
            final String authCookie,
            final String inputUsername,
            final String remoteIP) {
        // The cookie must split on ':' into exactly two parts. For example "a:b:c" gives three
        // parts and fails; "a:" gives one part, because split drops trailing empty strings, and
        // also fails.
        final String[] cookieUsernameAndHash = StringUtils.trimToEmpty(authCookie).split(":");
        if (cookieUsernameAndHash.length != 2) {
            logger.debug("Invalid auth cookie used when authenticating to mobile release");
            return MobileReleaseAuthenticationResponse.failed(null);
        }

        return getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<MobileReleaseAuthenticationResponse>() {
            @Override
            public MobileReleaseAuthenticationResponse run() {

                // The user is taken from the cookie's first part; inputUsername is used only in
                // the failure log.
                final String usernameFromCookie = cookieUsernameAndHash[0];
                User user = getUserManager().getUser(usernameFromCookie);
                if (user != null) {
                    String storedHash = user.getAttributes().getString("mobile-release-auth-cookie-hash", "");
                    // The whole cookie string, not just its second part, is passed to the hash
                    // calculation. It is then compared with the hash stored at the last password
                    // login.
                    String calculatedHash = getClientManager().calculateAuthCookieHash(authCookie);

                    if (storedHash.equals(calculatedHash)) {
                        // The user is allowed to access to Mobile Release.
                        // Create the session
                        MobileReleaseSession session = new MobileReleaseSession(user.getUserName());
                        getSessions(getConfigManager()).put(session.getSessionId(), session);
                        // The same cookie is returned to the client, so it stays valid for later
                        // logins until a new password login replaces the stored hash.
                        return MobileReleaseAuthenticationResponse.authenticated(session.getUsername(), session.getSessionId(), authCookie);
                    }
                }
                // The auth cookie is invalid or the user does not exist
                logger.info("User client tried authenticating with invalid authentication cookie. User: " + inputUsername + ", IP:" + remoteIP);
                return MobileReleaseAuthenticationResponse.failed();
            }
        });
    }

    @CheckForNull
    private String decodeBase64(String input) {
        try {
            // The input is taken as UTF-8 bytes, Base64-decoded, and the result is read back as
            // UTF-8 text. Characters outside the Base64 alphabet are skipped by commons-codec
            // rather than rejected, so bad input can decode to a different or empty string.
            return new String(Base64.decodeBase64(input.getBytes(Charsets.UTF_8.name())), Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run. If it does, the method returns null.
            logger.error("An error occurred while attempting to decode base64 password.");
        }
        return null;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/log-out")
    @CacheControlHeader("no-cache")
    public void logOut(@QueryParam("sessionId") String sessionId) {
        // Removes the session at once, whatever its remaining expiry. An unknown id leaves the
        // cache unchanged.
        getSessions(getConfigManager()).invalidate(sessionId);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/all-printers")
    @CacheControlHeader("no-cache")
    public Collection<PrinterViewModel> getAllPrinters(@QueryParam("sessionId") String sessionId) {
        // Throws 403 before any database work if the session is missing or expired.
        final MobileReleaseSession session = getAndValidateSession(sessionId);

        final PrinterManager printerManager = getPrinterManager();
        final UserManager userManager = getUserManager();

        return getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<Collection<PrinterViewModel>>() {
            @Override
            public Collection<PrinterViewModel> run() {
                User user = userManager.getUser(session.getUsername());
                // The user's groups decide which printers are kept by filterNonAccessiblePrinters.
                Collection<Group> groups = user.getGroups();

                PrinterFilter f = new PrinterFilter();
                f.setIncludeTemplate(false);
                f.setExcludeExtDevices(true);
                f.setDisabled(false);

                // Reading inside out: fetch enabled, non-template printers with external devices
                // excluded. Then keep those open to the user's groups whose mode is STANDARD. Then
                // add the redirect targets of STANDARD virtual queues. Finally drop the virtual
                // queues themselves, so only their targets remain.
                Collection<Printer> filteredPrinters = removeVirtualQueues(addVirtualQueueRedirectPrinters(filterNonAccessiblePrinters(printerManager.findPrinters(f, null, false, -1, -1), groups)));

                // The printer set comes from a HashMap in addVirtualQueueRedirectPrinters and has
                // no useful order, so it is sorted by printer name here.
                Ordering<Printer> printerNameOrdering = Ordering.natural().onResultOf(new Function<Printer, Comparable<String>>() {
                    @Override public Comparable<String> apply(Printer printer) {
                        return printer.getPrinterName();
                    }
                });
                return PrinterViewModel.fromCollection(printerNameOrdering.sortedCopy(filteredPrinters));
            }
        });
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/recent-popular-printers")
    @CacheControlHeader("no-cache")
    public Map<String, Object> getRecentAndPopularPrinters(@QueryParam("sessionId") String sessionId) {
        final MobileReleaseSession session = getAndValidateSession(sessionId);

        final UserManager userManager = getUserManager();
        final ReleaseStationManager releaseStationManager = getReleaseStationManager();
        final PrinterManager printerManager = getPrinterManager();

        // Groups are loaded in a transaction of their own and then passed into the popular-printer
        // transaction below.
        final List<Group> groups = getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<List<Group>>() {
            @Override
            public List<Group> run() {
                User user = userManager.getUser(session.getUsername());
                return user.getGroups();
            }});

        Collection<PrinterViewModel> filteredPopularPrinters = getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<Collection<PrinterViewModel>>() {
            @Override
            public Collection<PrinterViewModel> run() {
                PrinterFilter filterCandidates = new PrinterFilter();
                filterCandidates.setDeviceTypeStr("PRINTER");
                filterCandidates.setIncludeTemplate(false);
                filterCandidates.setDisabled(false);
                // Only printers used in the last 30 days are candidates for the popular list.
                filterCandidates.setMinLastUsageDate(DateTimeUtils.addDays(new Date(), -30));

                // Compute ahead of time 10x the popular count in order to make sure we have enough printers we have to ignore while we figure out user permissions.
                int candidateLimit = 10 * getPopularPrintersLimit();

                Collection<Printer> candidates = getPrinterManager().findPrinters(filterCandidates, "totalPages", true, 0, candidateLimit);
                // Both helpers remove items from candidates in place, so the collection from
                // findPrinters must support removal through its iterator. Their order does not
                // change the outcome, since each only removes items.
                keepOnlyHoldReleaseQueues(candidates);
                keepOnlyUserAccessibleQueues(groups, candidates);
                Collection<Printer> popularPrinters = printerManager.orderByPopularity(candidates);
                // Iterables.limit cuts the ordered list to the configured count, for example the
                // first 3 of what remains after filtering.
                return PrinterViewModel.fromCollection(Lists.newArrayList(Iterables.limit(popularPrinters, getPopularPrintersLimit())));
            }
        });

        // Recent printers come straight from the release station manager. This call does not run
        // inside a transaction here, and it is not filtered by group or mode.
        Collection<PrinterViewModel> recentPrinters = PrinterViewModel.fromCollection(releaseStationManager.getRecentlyReleasedFromPrinters(session.getUsername(), getRecentPrintersLimit()));

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        result.put("popularPrinters", filteredPopularPrinters);
        result.put("recentPrinters", recentPrinters);

        return result;
    }

    /**
     * Removes every printer the given groups cannot use. The collection is changed in place and
     * nothing is returned.
     */
    private void keepOnlyUserAccessibleQueues(List<Group> usersGroups, Collection<Printer> candidates) {
        Iterator<Printer> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            Printer candidate = iterator.next();
            if (!candidate.isAvailableToGroups(usersGroups)) {
                iterator.remove();
            }
        }
    }

    /**
     * Keeps a candidate if its own release mode is STANDARD, or if it is a redirect target of an
     * enabled STANDARD virtual queue. For example, a non-STANDARD printer with id 7 survives only
     * if some STANDARD virtual queue lists 7 among its compatible redirect queues.
     */
    private void keepOnlyHoldReleaseQueues(Collection<Printer> candidates) {
        PrinterFilter filterVirtualQueues = new PrinterFilter();
        filterVirtualQueues.setDeviceTypeStr("VIRTUAL_QUEUE");
        filterVirtualQueues.setDisabled(false);

        // A max of -1 is passed for the virtual-queue lookup, the same value getAllPrinters uses
        // for its limit arguments, so every enabled virtual queue is read.
        Collection<Printer> virtualQueues = getPrinterManager().findPrinters(filterVirtualQueues, null, false, 0, -1);
        Set<Long> targetQueueIds = new HashSet<Long>();
        for (Printer virtualQueue : virtualQueues) {
            if (virtualQueue.getReleaseStationMode() == ReleaseMode.STANDARD) {
                for (Long id : virtualQueue.getCompatibleRedirectQueueIds()) {
                    targetQueueIds.add(id);
                }
            }
        }

        Iterator<Printer> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            Printer candidate = iterator.next();
            if (candidate.getReleaseStationMode() != ReleaseMode.STANDARD && !targetQueueIds.contains(candidate.getId())) {
                iterator.remove();
            }
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-jobs")
    @CacheControlHeader("no-cache")
    public Collection<HeldJobViewModel> getHeldJobs(@QueryParam("sessionId") String sessionId, @QueryParam("printerName") String printerName) {
        final MobileReleaseSession session = getAndValidateSession(sessionId);
        String[] serverAndPrinterName;
        try {
            // printerName is the display name, the same form that getLookUpPrinter returns. A name
            // that cannot be split into server and printer parts gives 404.
            serverAndPrinterName = Printer.getServerAndPrinterNameFromDisplayName(printerName);
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        Printer p = getPrinterManager().getPrinter(serverAndPrinterName[0], serverAndPrinterName[1]);

        // A missing printer, a virtual queue and a disabled printer all give the same 404.
        if (p == null || p.isVirtualQueue() || p.isCurrentlyDisabled()) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Getting held jobs that can be released on Printer: " + p.getDisplayName());
        }

        // The held jobs are those of the session user that can be released on this physical
        // printer. They are turned into view models using the request locale.
        Collection<HeldPrintEvent> printEvents = getReleaseStationManager().getHeldPrintEventsForPhysicalPrinter(session.getUsername(), p.getId(), true);
        return HeldJobViewModel.builder(getCreditUtilities(), getUserLocale()).fromCollection(Lists.newArrayList(printEvents));
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-jobs/release")
    @CacheControlHeader("no-cache")
    public Response releaseHeldJobs(@QueryParam("sessionId") final String sessionId,
            @FormParam("printerName") String printerName,
            @FormParam("jobIds[]") final List<String> jobIds) {
        MobileReleaseSession session = getAndValidateSession(sessionId);
        Map<String, Object> response = Maps.newHashMap();
        ReleaseStationManager manager = getReleaseStationManager();
        // The release targets only the one printer named in the form.
        List<String> targetQueue = new ArrayList<String>();
        targetQueue.add(printerName);
        if (logger.isDebugEnabled()) {
            logger.debug("Releasing jobs on printer: " + printerName);
        }
        // the user's held jobs: their own and those they release on behalf of others
        Set<String> heldJobIds = new HashSet<String>();
        for (HeldPrintEvent event : manager.getHeldPrintEvents(false, session.getUsername(), null, null, null, false, null, false)) {
            heldJobIds.add(event.getPrintEvent().getEventID());
        }
        // The permission check runs over every requested id before any release. One refused id
        // makes the whole request return DoesNotHavePermission with 0 jobs released, and nothing
        // is released.
        for (String jobId : jobIds) {
            HeldPrintEvent event = manager.getHeldPrintEvent(jobId, false);
            if (event != null && (!event.isCanRelease() || !heldJobIds.contains(jobId))) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This user does not have permission to release job:" + event);
                }
                response.put("statusMessage", "DoesNotHavePermission");
                response.put("numJobsReleased", 0);
                return Response.ok(response).build();
            }
        }
        // When the manager reports an error type, that value is sent as statusMessage together
        // with the count it did release. Otherwise statusMessage is "success".
        ReleaseResponse rResponse = manager.releaseHeldPrintEvents(jobIds, null, targetQueue, true);
        if (rResponse.getErrorType() != null) {
            response.put("statusMessage", rResponse.getErrorType());
            response.put("numJobsReleased", rResponse.getJobsReleased());
        } else {
            response.put("statusMessage", "success");
            response.put("numJobsReleased", rResponse.getJobsReleased());
        }
        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-jobs/cancel")
    @CacheControlHeader("no-cache")
    public void cancelHeldJobs(@QueryParam("sessionId") String sessionId, @FormParam("jobIds[]") List<String> jobIds) {
        // The manager is fetched before the session check; nothing is cancelled unless
        // getAndValidateSession returns.
        ReleaseStationManager manager = getReleaseStationManager();
        MobileReleaseSession session = getAndValidateSession(sessionId);
        if (logger.isDebugEnabled()) {
            logger.debug("Cancelling held jobs: " + jobIds);
        }
        // only the user's held jobs: their own and those they release on behalf of others
        Set<String> heldJobIds = new HashSet<String>();
        for (HeldPrintEvent event : manager.getHeldPrintEvents(false, session.getUsername(), null, null, null, false, null, false)) {
            heldJobIds.add(event.getPrintEvent().getEventID());
        }
        // Ids outside the user's held list are skipped without any error, so the caller cannot
        // tell which ids were cancelled.
        for (String jobEventId : jobIds) {
            if (heldJobIds.contains(jobEventId)) {
                manager.cancelHeldPrintEvent(jobEventId);
            }
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/look-up-printer")
    @CacheControlHeader("no-cache")
    public String getLookUpPrinter(@QueryParam("sessionId") String sessionId, @QueryParam("searchTerm") String searchTerm) {
        // The return value is not needed; the call is made only to reject a missing or expired
        // session with 403.
        getAndValidateSession(sessionId);
        Printer printer = getPrinterManager().getPrinterByLookupTerm(searchTerm);
        if (printer == null) {
            logger.debug("Cannot find printer with this search term: " + searchTerm);
        }
        if (printer == null || printer.isVirtualQueue() || printer.isCurrentlyDisabled()) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // Returns the display name that clients pass back as printerName to the held-jobs
        // endpoints.
        return printer.getDisplayName();
    }

    /**
     * The result is a Guava filtered view, not a copy, so the predicate runs again each time the
     * result is iterated. addVirtualQueueRedirectPrinters iterates it twice.
     */
    private Collection<Printer> filterNonAccessiblePrinters(Collection<Printer> printerList, final Collection<Group> groups) {
        return Collections2.filter(printerList, new Predicate<Printer>() {
            @Override
            public boolean apply(Printer printer) {
                return printer.isAvailableToGroups(groups) && printer.getReleaseStationMode() == ReleaseMode.STANDARD;
            }
        });
    }

    /**
     * The result is a lazy view over the map values. sortedCopy in getAllPrinters turns it into a
     * list.
     */
    private Collection<Printer> removeVirtualQueues(Collection<Printer> printerList) {
        return Collections2.filter(printerList, new Predicate<Printer>() {
            @Override
            public boolean apply(Printer printer) {
                return !printer.isVirtualQueue();
            }});
    }

    /**
     * Builds an id-to-printer map from the input. It then adds every compatible redirect queue of
     * each STANDARD virtual queue that is not already in the map. Example: input {A id 1, VQ id 2
     * redirecting to [1, 3]} fetches only printer 3, giving {1, 2, 3}. The virtual queue itself is
     * still in the result.
     */
    private Collection<Printer> addVirtualQueueRedirectPrinters(Iterable<Printer> printerList) {
        // Maps.uniqueIndex throws IllegalArgumentException if two printers share an id. The result
        // is copied into a HashMap because the index Guava returns cannot be modified, and it is
        // changed below.
        final Map<Long, Printer> printerMap = Maps.newHashMap(Maps.uniqueIndex(printerList, new Function<Printer, Long>() {
            @Override
            public Long apply(Printer printer) {
                return printer.getId();
            }}));

        for (Printer possibleVQueue : printerList) {
            if (possibleVQueue.isVirtualQueue() && possibleVQueue.getReleaseStationMode() == ReleaseMode.STANDARD) {
                Collection<Long> printerIds = possibleVQueue.getCompatibleRedirectQueueIds();
                // The filter view is read once by Lists.newArrayList before the puts below, so ids
                // added for this queue do not affect its own lookup. Ids added for an earlier
                // queue are skipped for later ones.
                printerIds = Collections2.filter(printerIds, new Predicate<Long>() {
                    @Override
                    public boolean apply(Long printerIdToAdd) {
                        return !printerMap.containsKey(printerIdToAdd);
                    }
                });
                List<Printer> printersToAdd = getPrinterManager().getPrintersByIds(Lists.newArrayList(printerIds));
                for (Printer printerToAdd : printersToAdd) {
                    printerMap.put(printerToAdd.getId(), printerToAdd);
                }
            }
        }
        return printerMap.values();
    }

    /**
     * Only sets status 401 on the response; it does not throw or end the request.
     */
    protected static void unauthorized(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    protected MobileReleaseSession getAndValidateSession(String sessionId) {
        Cache<String, MobileReleaseSession> sessions = getSessions(getConfigManager());
        // A null id is checked first because Guava's getIfPresent does not accept a null key. A
        // successful lookup also resets the session's expireAfterAccess clock.
        MobileReleaseSession session = null == sessionId ? null : sessions.getIfPresent(sessionId);
        if (session == null) {
            // Missing, expired and logged-out sessions all give the same 403.
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return session;
    }

    /**
     * Defaults to 4 recent printers when the config key is absent.
     */
    private int getRecentPrintersLimit() {
        return getConfigManager().getInteger("mobile-release.max-recent-printers", 4);
    }

    /**
     * Defaults to 3 popular printers. getRecentAndPopularPrinters also multiplies this value by 10
     * to size its candidate query.
     */
    private int getPopularPrintersLimit() {
        return getConfigManager().getInteger("mobile-release.max-popular-printers", 3);
    }

    protected String getMessage(String key) {
        // The cast makes args itself null. An uncast null would be ambiguous, and a plain String
        // cast would pass a one-element array holding null.
        return format(key, (String[])null);
    }

    protected String format(String key, @Nullable String... args) {
        // Keys are prefixed with "MobileReleaseResource.", so getMessage("login-failed") looks up
        // "MobileReleaseResource.login-failed" in the request's locale.
        return Messages.getString(MobileReleaseResource.class, getUserLocale(), "MobileReleaseResource." + key, args);
    }

    protected Locale getUserLocale() {
        // Servlet getLocale takes the preferred locale from the Accept-Language header and falls
        // back to the server default.
        return _httpRequest.getLocale();
    }

    /**
     * The Spring context is fetched from the servlet context on every call. Each bean getter below
     * therefore does a fresh lookup by bean name, and nothing is cached in fields.
     */
    protected WebApplicationContext getContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }

    protected AccountManager getAccountManager() {
        return (AccountManager) getContext().getBean("accountManager");
    }

    protected AuthenticationManager getAuthenticationManager() {
        return (AuthenticationManager) getContext().getBean("authenticationManager");
    }

    protected AuthenticationPrintEventManager getAuthenticationPrintEventManager() {
        return (AuthenticationPrintEventManager) getContext().getBean("authenticationPrintEventManager");
    }

    protected ConfigManager getConfigManager() {
        return (ConfigManager) getContext().getBean("configManager");
    }

    protected CreditUtilities getCreditUtilities() {
        return (CreditUtilities) getContext().getBean("creditUtilities");
    }

    protected ReleaseStationManager getReleaseStationManager() {
        return (ReleaseStationManager) getContext().getBean("releaseStationManager");
    }

    protected TransactionHelper getTransactionHelper() {
        return (TransactionHelper) getContext().getBean("transactionHelper");
    }

    protected UsageLogManager getUsageLogManager() {
        return (UsageLogManager) getContext().getBean("usageLogManager");
    }

    protected UserManager getUserManager() {
        return (UserManager) getContext().getBean("userManager");
    }

    protected PrinterManager getPrinterManager() {
        return (PrinterManager) getContext().getBean("printerManager");
    }

    protected UserPrintEventManager getUserPrintEventManager() {
        return (UserPrintEventManager) getContext().getBean("userPrintEventManager");
    }

    protected ClientManager getClientManager() {
        return (ClientManager) getContext().getBean("clientManager");
    }
}
