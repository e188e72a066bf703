/*
 * Serves the web client's JSON API: logging in, logging out, pending actions, user details,
 * messages, job status and the popup for a pending print job. Login accepts a stored auth cookie,
 * a username with a Base64 password, or a bare username whose client session is already
 * authenticated. On success it marks the client session, keyed by username and remote IP, as
 * authenticated. Each other endpoint sets no-cache headers and then requires that same session to
 * hold the exact username from the path. Most data comes from the client RPC handler and other
 * services, which are looked up by bean name from the Spring web context on every call.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.common.ClientPrintPopupConfig;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.UserPrintEventManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.xmlrpc.ClientRPCHandler;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Every sub-path below is relative to PATH, so "users/{username}/log-in" is served as
 * /internal/webclient/users/{username}/log-in under the JAX-RS application root.
 */
@Path(WebClientResource.PATH)
@DefaultAnnotation(Nonnull.class)
public class WebClientResource
{
    private static final Log logger = LogFactory.getLog(WebClientResource.class);

    /**
     * Public so that code outside the resource can refer to the same base path.
     */
    public static final String PATH = "/internal/webclient";

    // @formatter:off
    private static final JobTimeComparator JOB_TIME_COMPARATOR_DESC = new JobTimeComparator();
    // @formatter:on

    @Context
    private ServletContext _servletContext;

    /**
     * Supplies the remote address that forms the IP part of every client identity, and the
     * "locale" attribute used for all formatting.
     */
    @Context
    private HttpServletRequest _httpRequest;

    /**
     * Only used to receive no-cache headers before an authenticated endpoint does its work.
     */
    @Context
    private HttpServletResponse _httpResponse;

    // @formatter:off
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}/log-in")
    public Map<String, Object> logIn(
            @PathParam("username") final String inputUsername,
            @FormParam("password") String passwordBase64,
            @FormParam("authCookie") final String authCookie)
    // @formatter:on
    {
        // Input is checked in a fixed order. A non-blank authCookie wins even if a password is
        // also sent. Next comes username plus Base64 password, then a username alone. Every branch
        // either returns early or leaves a ClientAuthResponse in result, and only a successful
        // result reaches the session registration at the end.
        final String remoteIP = _httpRequest.getRemoteAddr();

        if (logger.isDebugEnabled())
        {
            logger.debug("Performing Web Client login for: " + inputUsername + " from " + remoteIP //
                    + ". Has password: " + StringUtils.isNotBlank(passwordBase64) //
                    + ", Has authCookie: " + StringUtils.isNotBlank(authCookie));
        }

        ClientAuthResponse result;

        if (StringUtils.isNotBlank(authCookie))
        {
            // The cookie must split on ':' into exactly two parts, the first being the username.
            // For example "alice:abc" gives two parts, but "alice" or "a:b:c" fails at once
            // without touching the database.
            final String[] cookieUsernameAndHash = StringUtils.trimToEmpty(authCookie).split(":");

            if (cookieUsernameAndHash.length != 2)
            {
                logger.debug("Invalid auth cookie");
                return ClientAuthResponse.newFail(null).saveToHashtable();
            }

            // The user lookup and hash comparison run inside one transaction through the
            // transaction helper; the anonymous runnable reads only final locals.
            result = getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<ClientAuthResponse>()
            {
                @Override
                public ClientAuthResponse run()
                {
                    String usernameFromCookie = cookieUsernameAndHash[0];
                    User user = getUserManager().getUser(usernameFromCookie);

                    if (user == null)
                    {
                        logger.debug("User in cookie does not exist: " + usernameFromCookie);
                        return ClientAuthResponse.newFail(null);
                    }

                    // A missing attribute reads as "", so a user with no stored hash is rejected
                    // by the blank check below for any cookie.
                    String storedHash = user.getAttributes().getString("client-auth-cookie-hash", "");

                    if (StringUtils.isBlank(storedHash))
                    {
                        logger.debug("Received cookie but user has no stored hash");
                        return ClientAuthResponse.newFail(null);
                    }

                    // The whole cookie string, username part included, is hashed and compared. A
                    // cookie therefore matches only while its hash is the value currently stored
                    // under "client-auth-cookie-hash".
                    String calculatedHash = getClientManager().calculateAuthCookieHash(authCookie);

                    if (storedHash.equals(calculatedHash))
                    {
                        // The real name comes from the stored user, not the cookie text, and the
                        // same cookie is handed back unchanged.
                        return ClientAuthResponse.newSuccess(user.getUserName(), authCookie);
                    }

                    // Logs the path username, which can differ from the username inside the
                    // cookie.
                    logger.info("User client tried authenticating with invalid authentication cookie. User: " //
                            + inputUsername + ", IP:" + remoteIP);

                    // do NOT change existing cookie

                    return ClientAuthResponse.newFail(null);
                }
            });
        }

        else if (StringUtils.isNotBlank(inputUsername) && StringUtils.isNotBlank(passwordBase64))
        {
            String password;
            try
            {
                // Both the Base64 bytes and the decoded password use UTF-8. Every Java platform
                // must support that charset, so the catch below cannot trigger for this name.
                password = new String(Base64.decodeBase64(passwordBase64.getBytes(Charsets.UTF_8.name())), Charsets.UTF_8.name());
            }
            catch (UnsupportedEncodingException uee)
            {
                return Collections.emptyMap();
            }

            // A Base64 value that decodes to only whitespace is treated like a missing password
            // and gets the "password-required" message.
            if (StringUtils.isBlank(password))
            {
                return ClientAuthResponse.newFail(getMessage("password-required")).saveToHashtable();
            }

            // From here on the normalised name from the authentication response is used, not the
            // raw path value, so later session checks must use that normalised form.
            UserAuthenticationResponse authResponse = getAuthenticationManager().authenticateUser(inputUsername, password);

            if (!authResponse.isValid())
            {
                return ClientAuthResponse.newFail(authResponse.getError()).saveToHashtable();
            }

            final String normalizedUsername = authResponse.getRealUserName();

            result = getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<ClientAuthResponse>()
            {
                @Override
                public ClientAuthResponse run()
                {
                    User user = getUserManager().getUser(normalizedUsername);

                    if (user == null)
                    {
                        return ClientAuthResponse.newFail("User account does not exist.");
                    }

                    // Users flagged "unauthenticated" are refused even when their password is
                    // valid.
                    if (user.getAttributes().getBoolean("unauthenticated", false))
                    {
                        String errorMsg = format("unauth-user-not-permitted", normalizedUsername);
                        return ClientAuthResponse.newFail(errorMsg);
                    }

                    // A fresh cookie is issued, and only its hash is stored on the user. Because
                    // this one attribute is overwritten, each new login makes previously issued
                    // cookies for that user fail the hash comparison.
                    ClientManager.ClientAuthCookie cac = getClientManager().generateAuthCookie(normalizedUsername);
                    user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
                    return ClientAuthResponse.newSuccess(normalizedUsername, cac.getCookie());
                }
            });
        }

        else if (StringUtils.isNotBlank(inputUsername))
        {
            // Have a username but no password, see if we can trust this user

            final String normalizedUsername = UserUtils.normaliseUsername(getUserManager().normaliseNetworkUsername(inputUsername));

            // Looks up the session for the normalised username and the remote IP, with no machine
            // name. Trust rests entirely on an earlier login from the same IP.
            ClientIdentity identity = new ClientIdentity(normalizedUsername, null, remoteIP);
            ClientSession session = getClientManager().getClientSession(identity);

            // A username-only login succeeds only if that session already holds this exact user as
            // authenticated; otherwise it is refused below.
            if (normalizedUsername.equals(session.getAuthenticatedUser()))
            {
                logger.debug("Have username only, existing session for this user, login allowed.");
                // Issues and stores a new cookie exactly as the password path does, so the client
                // can use the cookie path next time.
                String cookie = getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<String>()
                {
                    @Override
                    public String run()
                    {
                        User user = getUserManager().getUser(normalizedUsername);

                        if (user == null)
                        {
                            return null;
                        }

                        ClientManager.ClientAuthCookie cac = getClientManager().generateAuthCookie(normalizedUsername);
                        user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
                        return cac.getCookie();
                    }
                });
                // Returns directly, skipping the TTL update at the end, so the existing session
                // keeps its current expiry.
                return ClientAuthResponse.newSuccess(normalizedUsername, cookie).saveToHashtable();
            }

            logger.debug("Have username only, login refused.");
            // Falls through to the common failure return below.
            result = ClientAuthResponse.newFail(getMessage("password-required"));
        }

        else
        {
            // Reached when neither a cookie nor a username is supplied.
            return ClientAuthResponse.newFail(null).saveToHashtable();
        }

        if (!result.isSuccess())
        {
            return result.saveToHashtable();
        }

        // The session identity uses the real (normalised) name. Later endpoints compare the path
        // username to it with exact string equality.
        ClientIdentity identity = new ClientIdentity(result.getRealName(), null, remoteIP);

        if (logger.isDebugEnabled())
        {
            logger.debug("Registering authenticated client session for Web Client login: " + identity);
        }

        ClientSession session = getClientManager().getClientSession(identity);

        if (logger.isDebugEnabled())
        {
            logger.debug("Registered Web Client session: " + session);
        }

        // The TTL is configured in minutes. For example, 30 minutes gives 30 * 60000L = 1,800,000
        // ms; the long literal keeps the multiplication in long arithmetic.
        int ttlMins = getConfigManager().getInteger("web-client.config.auth.ttl-default-mins");
        long ttlMillis = ttlMins * 60000L;
        session.setAuthenticatedUser(result.getRealName(), ttlMillis, false);

        return result.saveToHashtable();
    }

    // @formatter:off
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}/log-out")
    public void logOut(@PathParam("username") String username)
    // @formatter:on
    {
        // Every authenticated endpoint follows this order: no-cache headers first, then the
        // session check, which throws 403 before any RPC call is made.
        configureResponse(_httpResponse);
        requireClientLoginFor(username, _httpRequest);

        String ipAddress = _httpRequest.getRemoteAddr();
        // Web client calls always pass an empty machine name, so the RPC handler identifies the
        // caller by username and remote IP only.
        String machineName = "";

        getClientRPCHandler().clearAuthentication(username, machineName, ipAddress);
    }

    // @formatter:off
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}/pending-actions")
    public List<String> getPendingActions(@PathParam("username") String username)
    // @formatter:on
    {
        configureResponse(_httpResponse);
        requireClientLoginFor(username, _httpRequest);

        String ipAddress = _httpRequest.getRemoteAddr();
        String machineName = "";
        // The 90-second timeout and info level 0 are fixed here and passed unchanged to the RPC
        // handler.
        int queryTimeoutSecs = 90;
        int actionInfoLevel = 0;

        Vector<String> rpcResult = getClientRPCHandler().getPendingActions(username, machineName, ipAddress, queryTimeoutSecs, actionInfoLevel);
        return rpcResult;
    }

    // @formatter:off
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}")
    public Map<String, Object> getUserDetails(@PathParam("username") String username)
    // @formatter:on
    {
        configureResponse(_httpResponse);
        requireClientLoginFor(username, _httpRequest);

        String ipAddress = _httpRequest.getRemoteAddr();
        String machineName = "";

        // The balance result is discarded; only the getUserDetails map becomes the response. The
        // username is passed both as the caller and as the user being queried.
        getClientRPCHandler().getUserBalance(username, machineName, ipAddress, username);

        Map<String, Object> userDetails = getClientRPCHandler().getUserDetails(username, machineName, ipAddress, username, false);
        return userDetails;
    }

    // @formatter:off
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}/messages")
    public List<String> getUserMessages(@PathParam("username") String username)
    // @formatter:on
    {
        configureResponse(_httpResponse);
        requireClientLoginFor(username, _httpRequest);

        String ipAddress = _httpRequest.getRemoteAddr();
        String machineName = "";

        // Returned as given by the handler; the list is serialised to JSON as-is.
        List<String> messages = getClientRPCHandler().getUserMessages(username, machineName, ipAddress);
        return messages;
    }

    // @formatter:off
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}/jobs/status")
    public Map<String, Object> getJobsStatus(@PathParam("username") final String username)
    // @formatter:on
    {
        // Gathers jobs from three sources, formats each one into a map and returns them newest
        // first.
        configureResponse(_httpResponse);
        requireClientLoginFor(username, _httpRequest);

        String ipAddress = _httpRequest.getRemoteAddr();
        String machineName = "";

        ClientIdentity identity = new ClientIdentity(username, machineName, ipAddress);

        // Collects held, in-progress and recently logged jobs, each job ID once.
        EclecticJobHolder jobHolder = new EclecticJobHolder();

        // Order matters: held jobs are added first, then in-progress events, then recent print
        // logs. Since the holder keeps the first entry per job ID, a job that is both held and
        // logged is reported as held.
        jobHolder.addAllHeldPrintEvents(getTransactionHelper().runInTransaction(new TransactionHelper.InTxnRunnable<List<HeldPrintEvent>>()
        {
            @Override
            public List<HeldPrintEvent> run()
            {
                return getReleaseStationManager().getHeldPrintEvents(false, username, null, null, null, false, "date", true);
            }
        }));

        // Events are looked up by the full identity, including the empty machine name and the IP,
        // not by username alone.
        jobHolder.addAllAuthPrintEvents(getAuthenticationPrintEventManager().getEventsForClient(identity));

        // Only print logs inside the recent-jobs window are added (see getPrintLogsForUser); an
        // unknown user adds none.
        jobHolder.addAllPrintLogs(getPrintLogsForUser(username));

        List<Object> jobs = jobHolder.getList();

        // Sorts the holder's own list in place, newest first.
        Collections.sort(jobs, JOB_TIME_COMPARATOR_DESC);

        List<Map<String, Object>> jobDetailsList = Lists.newArrayListWithCapacity(jobs.size());

        for (Object job : jobs)
        {
            Map<String, Object> jobDetails;
            // Type dispatch mirrors the holder's contents. Anything that is neither kind of event
            // is assumed to be a print-log row (Object[]), and the cast fails otherwise.
            if (job instanceof AuthenticationPrintEventManager.AuthPrintEvent)
            {
                jobDetails = detailsFor(((AuthenticationPrintEventManager.AuthPrintEvent) job));
            }
            else if (job instanceof HeldPrintEvent)
            {
                jobDetails = detailsFor(((HeldPrintEvent) job));
            }
            else /* Print Logs */
            {
                jobDetails = detailsForPrinterUsageLog(((Object[]) job));
            }
            jobDetailsList.add(jobDetails);
        }

        Map<String, Object> result = Maps.newHashMap();
        result.put("jobs", jobDetailsList);
        // Equal job lists give equal hash codes under the List contract, so a caller can compare
        // this value across responses. Different lists may still share a hash.
        result.put("hashCode", jobDetailsList.hashCode());

        return result;
    }

    // @formatter:off
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}/jobs/pending")
    public Map<String, Object> getPendingPrintJobs(@PathParam("username") String username)
    // @formatter:on
    {
        // Returns the first pending job's details, its popup configuration, a config flag and, for
        // Standard or Advanced popups, the shared accounts available to the job's printer.
        configureResponse(_httpResponse);
        requireClientLoginFor(username, _httpRequest);

        String ipAddress = _httpRequest.getRemoteAddr();
        String machineName = "";

        List<Hashtable<String, Object>> pendingJobs = getClientRPCHandler().getPendingPrintJobs(username, machineName, ipAddress);

        // A null or empty list gives an empty JSON object rather than an error.
        if (pendingJobs == null || pendingJobs.size() == 0)
        {
            return Collections.emptyMap();
        }

        // Only the first pending job is returned.
        Map<String, Object> firstPendingJob = Maps.newHashMap(pendingJobs.get(0));

        Map<String, Object> result = Maps.newHashMap();

        String jobId = (String) firstPendingJob.get("job.id");

        // Keys are cut to the text after their last '.', so "job.id" becomes "id". A key with no
        // dot becomes "", and keys with the same suffix overwrite each other.
        Map<String, Object> job = Maps.newHashMapWithExpectedSize(firstPendingJob.size());

        for (Map.Entry<String, Object> e : firstPendingJob.entrySet())
        {
            String keyWithoutPrefix = StringUtils.substringAfterLast(e.getKey(), ".");
            job.put(keyWithoutPrefix, e.getValue());
        }

        result.put("job", job);

        // The popup config is fetched by the job ID read before the keys were stripped.
        Hashtable<String, Object> popupConfig = getClientRPCHandler().getPrintJobPopupConfig(username, machineName, ipAddress, jobId);

        Map<String, Object> print = Maps.newHashMapWithExpectedSize(1);
        // The same stripping is applied, for example "print.conf.popup-type" becomes "popup-type",
        // under print.conf in the response.
        Map<String, Object> conf = Maps.newHashMapWithExpectedSize(popupConfig.size());
        for (Map.Entry<String, Object> e : popupConfig.entrySet())
        {
            String keyWithoutPrefix = StringUtils.substringAfterLast(e.getKey(), ".");
            conf.put(keyWithoutPrefix, e.getValue());
        }
        print.put("conf", conf);

        result.put("print", print);

        Map<String, Object> config = Maps.newHashMap();
        config.put("account-pin-is-visible",
                getConfigManager().getBoolean("account.pin-is-visible", false));
        result.put("config", config);

        // Read from the unstripped map, so the full prefixed key is needed here.
        String popupType = (String) popupConfig.get("print.conf.popup-type");
        // Only Standard and Advanced popups get an "accounts" entry; other popup types omit it.
        if (ClientPrintPopupConfig.PopupType.Standard.name().equals(popupType)
                || ClientPrintPopupConfig.PopupType.Advanced.name().equals(popupType))
        {
            // Accounts belong to whoever printed the job, which can differ from the path username;
            // a blank name yields an empty list.
            String printedByUserName = getUserPrintEventManager().getPrintedByUserName(jobId);

            List<Vector<Object>> accounts;
            if (StringUtils.isBlank(printedByUserName))
            {
                accounts = Collections.emptyList();
            }
            else
            {
                // The same setting is also sent to the client as "account-pin-is-visible" above.
                boolean sendPin = getConfigManager().getBoolean("account.pin-is-visible", false);
                List<Account> accountsList = getAccountManager().getSharedAccountsForUser(printedByUserName);
                accounts = Lists.newArrayListWithCapacity(accountsList.size());
                for (Account account : accountsList)
                {
                    accounts.add(account.sharedAccountToClientAccount(sendPin).saveToVector(3));
                }
            }

            result.put("accounts", accounts);
        }

        return result;
    }

    // @formatter:off
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("users/{username}/jobs/pending")
    public Object[] updatePendingPrintJob( //
            @PathParam("username") String username, //
            @FormParam("jobId") final String jobId, //
            @FormParam("cancelPrint") final boolean cancelPrint, //
            @FormParam("accountToChargeType") @DefaultValue("PersonalAccount") final String accountToChargeType, //
            @FormParam("accountId") @DefaultValue("") final String accountId, //
            @FormParam("accountPIN") @DefaultValue("") final String accountPIN)
    // @formatter:on
    {
        // Passes the client's choice for a pending job to the RPC handler and returns its result
        // array unchanged.
        configureResponse(_httpResponse);
        requireClientLoginFor(username, _httpRequest);

        String ipAddress = _httpRequest.getRemoteAddr();
        String machineName = "";

        // Hashtable rejects null values. The @DefaultValue annotations give empty or
        // "PersonalAccount" values when form fields are missing, so these puts cannot receive null
        // from an absent field.
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("account-to-charge-type", accountToChargeType);
        params.put("account-id", accountId);
        params.put("account-pin", accountPIN);

        Object[] result = getClientRPCHandler().updatePendingPrintJob(username, machineName, ipAddress, jobId, cancelPrint, params);

        return result;
    }

    /**
     * Formats an in-progress authentication event. A cancelled event shows as CANCELING and any
     * other as IN_PROGRESS.
     */
    protected Map<String, Object> detailsFor(AuthenticationPrintEventManager.AuthPrintEvent event)
    {
        JobStatus status;
        if (event.isCancelled())
        {
            status = JobStatus.CANCELING;
        }
        else
        {
            status = JobStatus.IN_PROGRESS;
        }

        String statusText = status.name();
        // format prefixes the key, so IN_PROGRESS looks up
        // "WebClientResource.JobStatus.IN_PROGRESS".
        String statusFormatted = getMessage("JobStatus." + statusText);

        String statusDetail;
        switch (status)
        {
        case IN_PROGRESS:
            // Only IN_PROGRESS has detail text; CANCELING gets an empty string.
            statusDetail = getMessage("JobStatus." + JobStatus.IN_PROGRESS.name() + ".detail");
            break;
        default:
            statusDetail = "";
        }

        // Pre-notification events show "..." in place of a formatted cost.
        String usageCostFormatted = "...";
        if (!event.getPrintEvent().isPreNotification())
        {
            usageCostFormatted = getCreditUtilities().formatBalance(event.getPrintEvent().getCost(), getUserLocale());
        }

        Map<String, Object> job = Maps.newHashMap();
        job.put("id", event.getPrintEvent().getJobID());
        job.put("status", statusText);
        job.put("statusFormatted", statusFormatted);
        job.put("statusDetail", statusDetail);
        job.put("documentName", event.getPrintEvent().getDocumentName());
        job.put("usageCostFormatted", usageCostFormatted);
        job.put("totalPages", event.getPrintEvent().getTotalPages());
        job.put("copies", event.getPrintEvent().getCopies());
        job.put("serverName", event.getPrintEvent().getServerName());
        job.put("printerName", event.getPrintEvent().getPrinterName());
        job.put("grayscaleFormatted", formatBooleanYesNo(event.getPrintEvent().isGrayScale()));
        job.put("paperSizeFormatted", event.getPrintEvent().getPaperSize().getDisplayName());
        job.put("usageTimeFormatted", Formatter.formatStandardTime(event.getPrintEvent().getEventTime(), getUserLocale()));

        return job;
    }

    /**
     * Held jobs are always HELD_IN_HOLD_RELEASE. Unlike the other two formatters, this map has no
     * "statusDetail" key.
     */
    protected Map<String, Object> detailsFor(HeldPrintEvent event)
    {
        String statusText = JobStatus.HELD_IN_HOLD_RELEASE.name();
        String statusFormatted = getMessage("JobStatus." + statusText);
        String usageCostFormatted = getCreditUtilities().formatBalance(event.getPrintEvent().getCost(), getUserLocale());

        Map<String, Object> job = Maps.newHashMap();
        job.put("id", event.getPrintEvent().getJobID());
        job.put("status", statusText);
        job.put("statusFormatted", statusFormatted);
        job.put("documentName", event.getPrintEvent().getDocumentName());
        job.put("usageCostFormatted", usageCostFormatted);
        job.put("totalPages", event.getPrintEvent().getTotalPages());
        job.put("copies", event.getPrintEvent().getCopies());
        job.put("serverName", event.getPrintEvent().getServerName());
        job.put("printerName", event.getPrintEvent().getPrinterName());
        job.put("grayscaleFormatted", formatBooleanYesNo(event.getPrintEvent().isGrayScale()));
        job.put("paperSizeFormatted", event.getPrintEvent().getPaperSize().getDisplayName());
        job.put("usageTimeFormatted", Formatter.formatStandardTime(event.getPrintEvent().getEventTime(), getUserLocale()));

        return job;
    }

    /**
     * Expects a print-log row with the PrinterUsageLog at index 0 and the charged Account at index
     * 3; the other indexes are not read.
     */
    protected Map<String, Object> detailsForPrinterUsageLog(Object[] stuff)
    {
        PrinterUsageLog log = (PrinterUsageLog) stuff[0];
        Account account = (Account) stuff[3];

        // Starts as PRINTED. A denied reason that is neither a cancellation nor a denial keeps
        // PRINTED but still fills deniedReasonFormatted.
        JobStatus status = JobStatus.PRINTED;
        String deniedReasonFormatted = null;
        if (log.getDeniedReason() != null)
        {
            if (log.getDeniedReason().isCancellationType())
            {
                status = JobStatus.CANCELED;
            }
            else if (log.getDeniedReason().isDeniedType())
            {
                status = JobStatus.DENIED;
            }
            deniedReasonFormatted = log.getDeniedReason().getLocalizedName(getUserLocale());
        }

        String statusText = status.name();
        String statusFormatted = getMessage("JobStatus." + statusText);

        String statusDetail;
        // For CANCELED and DENIED the detail is the localised reason; PRINTED gets "". CANCELING
        // cannot arise in this method.
        switch (status)
        {
        case CANCELED:
        case CANCELING:
        case DENIED:
            statusDetail = deniedReasonFormatted;
            break;
        default:
            statusDetail = "";
        }

        String usageCostFormatted = getCreditUtilities().formatBalance(log.getUsageCost(), getUserLocale());

        Map<String, Object> job = Maps.newHashMap();
        // The log's own ID is used as "id" here, while the two event formatters use the print job
        // ID.
        job.put("id", log.getId());
        job.put("status", statusText);
        job.put("statusFormatted", statusFormatted);
        job.put("statusDetail", statusDetail);
        job.put("deniedReasonFormatted", deniedReasonFormatted);
        job.put("documentName", log.getDocumentName());
        job.put("usageCostFormatted", usageCostFormatted);
        job.put("totalPages", log.getTotalPages());
        job.put("copies", log.getCopies());
        job.put("serverName", log.getPrinter().getServerName());
        job.put("printerName", log.getPrinter().getPrinterName());
        job.put("grayscaleFormatted", formatBooleanYesNo(log.isGrayScale()));
        job.put("paperSizeFormatted", log.getPaperSize().getDisplayName());
        job.put("usageTimeFormatted", Formatter.formatStandardTime(log.getUsageDate(), getUserLocale()));
        job.put("chargedToAccountName", account.getDisplayName(getUserLocale()));

        return job;
    }

    /**
     * Static so it does not depend on the injected fields.
     */
    protected static void configureResponse(HttpServletResponse response)
    {
        WebUtils.setNoCacheHeaders(response);
    }

    /**
     * Throws 403 unless the session for this username and remote IP holds exactly this username.
     * For example, the path "Alice" fails against a session for "alice", and the same user calling
     * from another IP gets a different session.
     */
    protected void requireClientLoginFor(String username, HttpServletRequest request)
    {
        if (StringUtils.isBlank(username))
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        String remoteIP = request.getRemoteAddr();

        ClientIdentity identity = new ClientIdentity(username, null, remoteIP);

        ClientSession session = getClientManager().getClientSession(identity);

        if (session != null && username.equals(session.getAuthenticatedUser()))
        {
            return;
        }

        logger.debug("Denying Web Client API access for " + username + " from " + remoteIP + ". Session: " + session);
        throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    /**
     * Returns the user's print jobs from the last N minutes, where N is
     * "web-client.config.recent-jobs-mins". For example, 60 covers the hour before the call.
     */
    protected List<Object[]> getPrintLogsForUser(String username)
    {
        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();

        User user = getUserManager().getUser(username);
        if (user == null)
        {
            return Collections.emptyList();
        }
        filter.setUser(user);

        Date maxDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(maxDate);
        // Negating the configured minutes moves the calendar back from now to the start of the
        // window.
        c.add(Calendar.MINUTE, -getConfigManager().getInteger("web-client.config.recent-jobs-mins"));
        Date minDate = c.getTime();
        filter.setMaxDate(maxDate);
        filter.setMinDate(minDate);

        // Include everything.
        filter.setRefunded(null);
        filter.setAllowed(null);
        filter.setProducedPaper(null);
        filter.setJobType(PrintJobType.PRINT);

        // perform the search:
        List<Object[]> printLogs = getUsageLogManager().getPrintLogs(filter, "usageDate", true, -1, -1);
        return printLogs;
    }

    /**
     * Passes a null argument array so the message is looked up with no substitutions.
     */
    protected String getMessage(String key)
    {
        return format(key, (String[]) null);
    }

    /**
     * Every key is looked up under the "WebClientResource." prefix in the user's locale.
     */
    protected String format(String key, @Nullable String... args)
    {
        return Messages.getString( //
                WebClientResource.class, getUserLocale(), "WebClientResource." + key, args);
    }

    protected String formatBooleanYesNo(boolean value)
    {
        return value ? getMessage("yes") : getMessage("no");
    }

    /**
     * The locale is read from a request attribute, not from request headers, so whatever stored it
     * decides every formatted date, cost and message.
     */
    protected Locale getUserLocale()
    {
        return (Locale) _httpRequest.getAttribute("locale");
    }

    /**
     * Looked up anew on every call; the bean getters below each fetch a service by name through it
     * and cast it, with nothing cached between calls.
     */
    protected WebApplicationContext getContext()
    {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }

    protected AccountManager getAccountManager()
    {
        return (AccountManager) getContext().getBean("accountManager");
    }

    protected AuthenticationManager getAuthenticationManager()
    {
        return (AuthenticationManager) getContext().getBean("authenticationManager");
    }

    protected AuthenticationPrintEventManager getAuthenticationPrintEventManager()
    {
        return (AuthenticationPrintEventManager) getContext().getBean("authenticationPrintEventManager");
    }

    protected ClientManager getClientManager()
    {
        return (ClientManager) getContext().getBean("clientManager");
    }

    protected ClientRPCHandler getClientRPCHandler()
    {
        return (ClientRPCHandler) getContext().getBean("clientRPCHandler");
    }

    protected ConfigManager getConfigManager()
    {
        return (ConfigManager) getContext().getBean("configManager");
    }

    protected CreditUtilities getCreditUtilities()
    {
        return (CreditUtilities) getContext().getBean("creditUtilities");
    }

    protected ReleaseStationManager getReleaseStationManager()
    {
        return (ReleaseStationManager) getContext().getBean("releaseStationManager");
    }

    protected TransactionHelper getTransactionHelper()
    {
        return (TransactionHelper) getContext().getBean("transactionHelper");
    }

    protected UsageLogManager getUsageLogManager()
    {
        return (UsageLogManager) getContext().getBean("usageLogManager");
    }

    protected UserManager getUserManager()
    {
        return (UserManager) getContext().getBean("userManager");
    }

    protected UserPrintEventManager getUserPrintEventManager()
    {
        return (UserPrintEventManager) getContext().getBean("userPrintEventManager");
    }

    /**
     * The enum names are sent to the client as "status" and are also part of the message keys, so
     * renaming a constant changes both.
     */
    private enum JobStatus
    {
        CANCELED, CANCELING, DENIED, HELD_IN_HOLD_RELEASE, IN_PROGRESS, PRINTED,
    }

    /**
     * Merges jobs from different sources into one list, keeping only the first entry seen for each
     * job ID.
     */
    private static class EclecticJobHolder
    {
        // @formatter:off
        private final List<Object> _jobs; // AuthPrintEvent, HeldPrintEvent, or PrinterUsageLog (Object[])
        /**
         * Holds the job IDs already added; it is what makes a later entry for the same job be
         * dropped.
         */
        private final Set<String> _jobIds;
        // @formatter:on

        public EclecticJobHolder()
        {
            _jobs = Lists.newArrayList();
            _jobIds = Sets.newHashSet();
        }

        /**
         * The add methods are synchronized, although getJobsStatus uses each holder from a single
         * thread.
         */
        public synchronized void add(AuthenticationPrintEventManager.AuthPrintEvent ape)
        {
            String jobId = ape.getPrintEvent().getJobID();

            if (_jobIds.contains(jobId))
            {
                return;
            }
            _jobIds.add(jobId);
            _jobs.add(ape);
        }

        public synchronized void add(HeldPrintEvent hpe)
        {
            String jobId = hpe.getPrintEvent().getJobID();

            if (_jobIds.contains(jobId))
            {
                return;
            }
            _jobIds.add(jobId);
            _jobs.add(hpe);
        }

        /**
         * Print-log rows are keyed by their PrinterUsageLog's job ID and checked against the same
         * ID set as the events.
         */
        public synchronized void add(Object[] printLog)
        {
            PrinterUsageLog pul = (PrinterUsageLog) printLog[0];
            String jobId = pul.getJobID();

            if (_jobIds.contains(jobId))
            {
                return;
            }
            _jobIds.add(jobId);
            _jobs.add(printLog);
        }

        public void addAllAuthPrintEvents(List<AuthenticationPrintEventManager.AuthPrintEvent> apes)
        {
            for (AuthenticationPrintEventManager.AuthPrintEvent ape : apes)
            {
                add(ape);
            }
        }

        public void addAllHeldPrintEvents(List<HeldPrintEvent> hpes)
        {
            for (HeldPrintEvent hpe : hpes)
            {
                add(hpe);
            }
        }

        public void addAllPrintLogs(List<Object[]> printLogs)
        {
            for (Object[] printLog : printLogs)
            {
                add(printLog);
            }
        }

        /**
         * Returns the internal list itself, so the sort in getJobsStatus reorders the holder's
         * contents.
         */
        public List<Object> getList()
        {
            return _jobs;
        }
    }

    /**
     * Orders mixed job objects newest first by their event or usage time. A null element sorts
     * before any non-null one, and an unrecognised type counts as the current time.
     */
    private static class JobTimeComparator implements Comparator<Object>, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            if (lhs == null)
            {
                return -1;
            }
            if (rhs == null)
            {
                return 1;
            }
            if (lhs == rhs)
            {
                return 0;
            }

            Date lhsDate;
            if (lhs instanceof AuthenticationPrintEventManager.AuthPrintEvent)
            {
                lhsDate = ((AuthenticationPrintEventManager.AuthPrintEvent) lhs).getPrintEvent().getEventTime();
            }
            else if (lhs instanceof HeldPrintEvent)
            {
                lhsDate = ((HeldPrintEvent) lhs).getPrintEvent().getEventTime();
            }
            else if (lhs instanceof Object[])
            {
                PrinterUsageLog pul = (PrinterUsageLog) ((Object[]) lhs)[0];
                lhsDate = pul.getUsageDate();
            }
            else
            {
                // Using the current time puts unrecognised objects among the newest entries.
                lhsDate = new Date();
            }

            Date rhsDate;
            if (rhs instanceof AuthenticationPrintEventManager.AuthPrintEvent)
            {
                rhsDate = ((AuthenticationPrintEventManager.AuthPrintEvent) rhs).getPrintEvent().getEventTime();
            }
            else if (rhs instanceof HeldPrintEvent)
            {
                rhsDate = ((HeldPrintEvent) rhs).getPrintEvent().getEventTime();
            }
            else if (rhs instanceof Object[])
            {
                PrinterUsageLog pul = (PrinterUsageLog) ((Object[]) rhs)[0];
                rhsDate = pul.getUsageDate();
            }
            else
            {
                rhsDate = new Date();
            }

            // The arguments are swapped to reverse the order. For example, lhs at 10:00 and rhs at
            // 11:00 compares 11:00 to 10:00, which is positive, so the 11:00 job comes first.
            return new CompareToBuilder() //
                    .append(rhsDate, lhsDate) // reverse
                    .toComparison();
        }
    }
}
