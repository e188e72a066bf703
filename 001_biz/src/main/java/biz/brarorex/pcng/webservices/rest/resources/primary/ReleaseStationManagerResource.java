/*
 * Exposes the release-station service over HTTP by wrapping an injected ReleaseStationManager.
 * Every interface method forwards unchanged to that delegate. Every POST endpoint reads named
 * fields from a JSON Params body, calls the matching interface method on this object, and turns
 * the result into a 200 response, mostly through a DomainMarshaller helper. Endpoints that receive
 * an account id first load the Account through AccountManager. They do that lookup and the
 * delegated call inside one TransactionHelper callback. Void operations answer with an empty 200.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.event.PrintEventCost;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;

import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The class both implements ReleaseStationManager and holds one, so each override must forward to
 * _releaseStationManager rather than to this; calling this would recurse into itself. The
 * endpoints call the overrides on this, so those overrides are the one place where delegation
 * happens.
 */
@SuppressWarnings("unused")
@Path(ReleaseStationManagerResource.PATH)
public class ReleaseStationManagerResource implements ReleaseStationManager {

    public static final String PATH = "/primary/release";

    /**
     * Injected delegate that does all the real work; none of the members below keep any state of
     * their own.
     */
    @Inject
    private ReleaseStationManager _releaseStationManager;

    /**
     * Used only to turn a numeric account id from a request body into an Account before
     * delegating.
     */
    @Inject
    private AccountManager _accountManager;

    /**
     * Wraps the account-id lookups and the held-event update so that loading and using the
     * entities happen in one runInTransaction callback.
     */
    @Inject
    private TransactionHelper _transactionHelper;

    /**
     * Overload keyed by user name, reached by the user endpoint below; the Account overload is
     * reached by the account endpoint.
     */
    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable String chargeToUserName) {
        return _releaseStationManager.hasEnoughCreditToRelease(eventId, chargeToUserName);
    }

    /**
     * The trailing {uuid} segment has to be present for the route to match, but this method does
     * not read it, and neither does any other endpoint here.
     */
    @POST
    @Path("hasEnoughCreditToRelease/user/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response hasEnoughCreditToReleaseUser(Params p) {
        String eventId = p.getString("eventId");
        String chargeToUserName = p.getString("chargeToUserName");
        // The boolean result is autoboxed and becomes the response entity as is, without going
        // through DomainMarshaller.
        return Response.ok(hasEnoughCreditToRelease(eventId, chargeToUserName)).build();
    }

    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable Account chargeToAccount) {
        return _releaseStationManager.hasEnoughCreditToRelease(eventId, chargeToAccount);
    }

    @POST
    @Path("hasEnoughCreditToRelease/account/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response hasEnoughCreditToReleaseAccount(Params p) {
        final String eventId = p.getString("eventId");
        // The key is named chargeToAccount but holds the account's numeric id, which is read as a
        // Long.
        final Long chargeToAccountId = p.getLong("chargeToAccount");
        // The cast to InTxnRunnable picks the runInTransaction overload whose callback returns a
        // value. That value comes back as an Object and is cast to Boolean here.
        Boolean result = (Boolean) _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable) () -> {
            //Convert id to account instance
            Account acct = _accountManager.getAccountById(chargeToAccountId);
            // Called inside the callback, so the Account loaded just above is used in the same
            // transaction that loaded it.
            return hasEnoughCreditToRelease(eventId, acct);
        });
        return Response.ok(result).build();
    }

    @Override
    public boolean hasEnoughCreditToRelease(List<String> eventIds, @Nullable String chargeToUserName) {
        // List variant: it answers for all the given events together against one user, not event
        // by event.
        return _releaseStationManager.hasEnoughCreditToRelease(eventIds, chargeToUserName);
    }

    @POST
    @Path("hasEnoughCreditToRelease/list/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response hasEnoughCreditToReleaseList(Params p) {
        // Event ids come in as a JSON list under eventIds, and the payer under chargeToUserName,
        // the same key the single-event endpoint uses.
        List<String> eventIds = p.getStringList("eventIds");
        String chargeToUserName = p.getString("chargeToUserName");
        return Response.ok(hasEnoughCreditToRelease(eventIds, chargeToUserName)).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvent(String eventId, @Nullable String userToCharge, @Nullable List<String> requestedTargetQueues, boolean blockReleaseOnPrinterError) {
        // User-name overload. The Account overload below also takes an overrideComment, which this
        // one does not accept.
        return _releaseStationManager.releaseHeldPrintEvent(eventId, userToCharge, requestedTargetQueues, blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvent/1/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvent1(Params p) {
        String eventId = p.getString("eventId");
        String userToCharge = p.getString("userToCharge");
        // requestedTargetQueues is passed straight through to the delegate and may be null per the
        // interface annotation.
        List<String> requestedTargetQueues = p.getStringList("requestedTargetQueues");
        boolean blockReleaseOnPrinterError = p.getBoolean("blockReleaseOnPrinterError");
        ReleaseResponse resp = releaseHeldPrintEvent(eventId, userToCharge, requestedTargetQueues, blockReleaseOnPrinterError);
        // The domain ReleaseResponse is converted by DomainMarshaller rather than returned
        // directly, as in all the release endpoints.
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvent(String eventId, @Nullable Account accountToCharge, @Nullable List<String> requestedTargetQueues, @Nullable String overrideComment, boolean blockReleaseOnPrinterError) {
        return _releaseStationManager.releaseHeldPrintEvent(eventId, accountToCharge, requestedTargetQueues, overrideComment, blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvent/2/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvent2(Params p) {
        final String eventId = p.getString("eventId");
        // As on the credit-check endpoint, the accountToCharge key carries an id, not an account.
        Long accountIdToCharge = p.getLong("accountToCharge");
        List<String> requestedTargetQueues = p.getStringList("requestedTargetQueues");
        String overrideComment = p.getString("overrideComment");
        boolean blockReleaseOnPrinterError = p.getBoolean("blockReleaseOnPrinterError");
        // Same pattern as hasEnoughCreditToReleaseAccount: the account lookup and the release
        // share one transaction callback, and the Object result is cast back to ReleaseResponse.
        ReleaseResponse resp = (ReleaseResponse) _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable) () -> {
            // Convert account id to account instance
            Account accountToCharge = _accountManager.getAccountById(accountIdToCharge);
            return releaseHeldPrintEvent(eventId, accountToCharge, requestedTargetQueues, overrideComment, blockReleaseOnPrinterError);
        });
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> eventIds, @Nullable String userToCharge, @Nullable List<String> requestedTargetQueues,
                                                  boolean checkIfEnoughCredit, boolean blockReleaseOnPrinterError) {
        // User-name overload for several events; only this variant takes checkIfEnoughCredit. Note
        // that the parameter order differs from the Account overload below, where the queues come
        // before the account.
        return _releaseStationManager.releaseHeldPrintEvents(eventIds, userToCharge, requestedTargetQueues, checkIfEnoughCredit, blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvents/1/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvents1(Params p) {
        List<String> eventIds = p.getStringList("eventIds");
        String userToCharge = p.getString("userToCharge");
        List<String> requestedTargetQueues = p.getStringList("requestedTargetQueues");
        // Read as a Boolean and unboxed when passed to the primitive checkIfEnoughCredit
        // parameter.
        Boolean checkIfEnoughCredit = p.getBoolean("checkIfEnoughCredit");
        boolean blockReleaseOnPrinterError = p.getBoolean("blockReleaseOnPrinterError");
        ReleaseResponse resp = releaseHeldPrintEvents(eventIds, userToCharge, requestedTargetQueues, checkIfEnoughCredit, blockReleaseOnPrinterError);
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> eventIds, @Nullable List<String> requestedTargetQueues, @Nullable Account accountToCharge,
                                                  @Nullable String overrideComment, boolean blockReleaseOnPrinterError) {
        // Account overload for several events; the argument order (eventIds, queues, account,
        // comment, flag) matches the interface signature, not the user-name variant.
        return _releaseStationManager.releaseHeldPrintEvents(eventIds, requestedTargetQueues, accountToCharge, overrideComment, blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvents/2/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvents2(Params p) {
        List<String> eventIds = p.getStringList("eventIds");
        List<String> requestedTargetQueues = p.getStringList("requestedTargetQueues");
        final Long accountIdToCharge = p.getLong("accountToCharge");
        String overrideComment = p.getString("overrideComment");
        boolean blockReleaseOnPrinterError = p.getBoolean("blockReleaseOnPrinterError");
        // Loads the paying account by id and releases all listed events within the same
        // transaction callback.
        ReleaseResponse resp = (ReleaseResponse) _transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable) () -> {
            // convert account id to account instance
            Account accountToCharge = _accountManager.getAccountById(accountIdToCharge);
            return releaseHeldPrintEvents(eventIds, requestedTargetQueues, accountToCharge, overrideComment, blockReleaseOnPrinterError);
        });
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public void cancelHeldPrintEvent(String eventId) {
        // Forwards the cancellation; this method adds no check of its own that the event exists.
        _releaseStationManager.cancelHeldPrintEvent(eventId);
    }

    @POST
    @Path("cancelHeldPrintEvent/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelHeldPrintEventImpl(Params p) {
        String eventId = p.getString("eventId");
        cancelHeldPrintEvent(eventId);
        // Nothing is returned to the caller, so a 200 only means the delegate came back without
        // throwing.
        return Response.ok().build();
    }

    @Nullable
    @Override
    public HeldPrintEvent getHeldPrintEvent(String eventId, boolean isReleaseStationManager) {
        // May return null, as the @Nullable on this override shows.
        return _releaseStationManager.getHeldPrintEvent(eventId, isReleaseStationManager);
    }

    @POST
    @Path("getHeldPrintEvent/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventImpl(Params p) {
        String eventId = p.getString("eventId");
        Boolean isReleaseStationManager = p.getBoolean("isReleaseStationManager");
        // The possibly null result is handed straight to marshalHeldPrintEvent, with no null check
        // here.
        return Response.ok(DomainMarshaller.marshalHeldPrintEvent(getHeldPrintEvent(eventId, isReleaseStationManager))).build();
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(boolean isReleaseStationManager, @Nullable String forUser, @Nullable String forClientMachineLike, @Nullable String forDocumentNameLike, @Nullable String[] forPrinters, boolean includeDeniedJobs, @Nullable String sortField, boolean sortDescending, boolean includeUsernameInDocumentName) {
        // Flat-argument form. The HTTP endpoint does not use it; it builds a
        // HeldPrintEventCriteria and calls the criteria overload, because only the criteria
        // carries includeAccountSelectionJobs.
        return _releaseStationManager.getHeldPrintEvents(isReleaseStationManager, forUser, forClientMachineLike, forDocumentNameLike, forPrinters, includeDeniedJobs, sortField, sortDescending, includeUsernameInDocumentName);
    }

    @POST
    @Path("getHeldPrintEvents/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventsImpl(Params p) {

        Boolean isReleaseStationManager = p.getBoolean("isReleaseStationManager");
        String forUser = p.getString("forUser");
        String forLikeClientMachine = p.getString("forLikeClientMachine");
        String forLikeDocumentName = p.getString("forLikeDocumentName");
        String[] forPrinters = p.getStringArray("forPrinters");
        Boolean includeDeniedJobs = p.getBoolean("includeDeniedJobs");
        String sortField = p.getString("sortField");
        Boolean sortDescending = p.getBoolean("sortDescending");
        Boolean includeUserNameInDocumentName = p.getBoolean("includeUserNameInDocumentName");
        // The two-argument getBoolean passes false as the fallback for this key, while the other
        // flags here use the one-argument form.
        Boolean includeAccountSelectionJobs = p.getBoolean("includeAccountSelectionJobs", false);

        // fromArgs takes sortField and sortDescending before includeDeniedJobs. That is a
        // different order from the flat getHeldPrintEvents signature, so check the argument
        // positions when editing.
        List<HeldPrintEvent> heldEvents = getHeldPrintEvents(HeldPrintEventCriteria.fromArgs(isReleaseStationManager,
                forUser, forLikeClientMachine, forLikeDocumentName, forPrinters, sortField, sortDescending, includeDeniedJobs, includeUserNameInDocumentName, includeAccountSelectionJobs));

        return Response.ok(DomainMarshaller.marshalHeldPrintEvents(heldEvents)).build();
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(final HeldPrintEventCriteria criteria) {
        return _releaseStationManager.getHeldPrintEvents(criteria);
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String userName, @Nullable String forUser, @Nullable String forClientMachineLike, @Nullable String forDocumentNameLike, @Nullable String[] forPrinters, @Nullable String sortField, boolean sortDescending, boolean includeUsernameInDocumentName) {

        // Fixes isReleaseStationManager to true, and includeDeniedJobs and
        // includeAccountSelectionJobs (the eighth and tenth arguments) to false. Callers of this
        // convenience form can therefore never ask for denied or account-selection jobs.
        final HeldPrintEventCriteria criteria = HeldPrintEventCriteria.fromArgs(true, forUser, forClientMachineLike, forDocumentNameLike, forPrinters,
                sortField, sortDescending, false, includeUsernameInDocumentName, false);
        // Routes through the criteria overload so both forms reach the delegate the same way.
        return getHeldPrintEventsForReleaseManager(userName, criteria);
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String userName, final HeldPrintEventCriteria criteria) {
        return _releaseStationManager.getHeldPrintEventsForReleaseManager(userName, criteria);
    }

    @POST
    @Path("getHeldPrintEventsForReleaseManager/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventsForReleaseManager(Params p) {
        String userName = p.getString("userName");
        String forUser = p.getString("forUser");
        String forLikeClientMachine = p.getString("forLikeClientMachine");
        String forLikeDocumentName = p.getString("forLikeDocumentName");
        String[] forPrinters = p.getStringArray("forPrinters");
        // Unlike the general listing endpoint, includeDeniedJobs here has a false fallback while
        // includeAccountSelectionJobs does not.
        Boolean includeDeniedJobs = p.getBoolean("includeDeniedJobs", false);
        String sortField = p.getString("sortField");
        Boolean sortDescending = p.getBoolean("sortDescending");
        Boolean includeUserNameInDocumentName = p.getBoolean("includeUserNameInDocumentName");
        Boolean includeAccountSelectionJobs = p.getBoolean("includeAccountSelectionJobs");

        // As in the convenience overload, isReleaseStationManager is forced to true, but the
        // denied and account-selection flags come from the request.
        final HeldPrintEventCriteria criteria = HeldPrintEventCriteria.fromArgs(true, forUser, forLikeClientMachine, forLikeDocumentName, forPrinters,
                sortField, sortDescending, includeDeniedJobs, includeUserNameInDocumentName, includeAccountSelectionJobs);

        List<HeldPrintEvent> heldEvents = getHeldPrintEventsForReleaseManager(userName, criteria);
        return Response.ok(DomainMarshaller.marshalHeldPrintEvents(heldEvents)).build();
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForPhysicalPrinter(String forUser, Long printerId, boolean includeDeniedJobs) {
        // Filters held events by user and by the numeric id of a physical printer rather than by
        // printer names.
        return _releaseStationManager.getHeldPrintEventsForPhysicalPrinter(forUser, printerId, includeDeniedJobs);
    }

    @POST
    @Path("getHeldPrintEventAccountBalance/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPrintJobAccountBalanceImpl(Params p) {
        String eventId = p.getString("eventId");
        String chargeToUsername = p.getString("chargeToUserName");
        // The CreditAndBalance result is turned into JSON by marshalAsJson rather than by a
        // dedicated marshaller.
        return Response.ok(DomainMarshaller.marshalAsJson(getHeldPrintEventAccountBalance(eventId, chargeToUsername))).build();
    }

    @POST
    @Path("getHeldPrintEventUnsavedAccountBalance/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventUnsavedAccountBalance(Params p) {
        String eventId = p.getString("eventId");
        String chargeToUsername = p.getString("chargeToUserName");
        // This endpoint differs from the one above only in the extra accountId, which selects the
        // three-argument overload.
        Long accountId = p.getLong("accountId");
        // No transaction or AccountManager lookup here: the raw id is passed to the delegate,
        // unlike the release endpoints.
        CreditSourceManager.CreditAndBalance balance = getHeldPrintEventAccountBalance(eventId, chargeToUsername, accountId);
        return Response.ok(DomainMarshaller.marshalAsJson(balance)).build();
    }

    @Override
    public CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername) {
        return _releaseStationManager.getHeldPrintEventAccountBalance(eventId, chargeToUsername);
    }

    @Override
    public CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String eventId,
                                                                                @Nullable String chargeToUsername,
                                                                                @Nullable Long accountId) {
        // Three-argument form that takes a raw account id instead of an Account, so callers need
        // no entity lookup.
        return _releaseStationManager.getHeldPrintEventAccountBalance(eventId, chargeToUsername, accountId);
    }

    @POST
    @Path("getHeldPrintEventsForPhysicalPrinter/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventsForPhysicalPrinterImpl(Params p) {
        String forUser = p.getString("forUser");
        // printerId is read as a Long and passed as a Long, matching the delegate signature.
        Long printerId = p.getLong("printerId");
        Boolean includeDeniedJobs = p.getBoolean("includeDeniedJobs");

        // includeDeniedJobs is read as a Boolean and unboxed into the primitive parameter at this
        // call.
        return Response.ok(DomainMarshaller.marshalHeldPrintEvents(getHeldPrintEventsForPhysicalPrinter(forUser, printerId, includeDeniedJobs))).build();

    }

    @Override
    public int getHeldJobCount() {
        return _releaseStationManager.getHeldJobCount();
    }

    @POST
    @Path("getHeldJobCount/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldJobCountImpl() {
        // Boxed so it can serve as the response entity.
        Integer count = getHeldJobCount();
        return Response.ok(count).build();
    }

    /**
     * @see ReleaseStationManager#authenticateReleaseStation(String, String, String)
     */
    @Override
    public ReleaseStationAuthResponse authenticateReleaseStation(final String releaseStationId, final String releaseStationType, final String authDetails) {
        return _releaseStationManager.authenticateReleaseStation(releaseStationId, releaseStationType, authDetails);
    }

    @POST
    @Path("authenticateReleaseStation/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldJobCountImpl(Params p) {
        String releaseStationId = p.getString("releaseStationId");
        String releaseStationType = p.getString("releaseStationType");
        String authDetails = p.getString("authDetails");

        final ReleaseStationAuthResponse resp = authenticateReleaseStation(releaseStationId, releaseStationType, authDetails);
        // The authentication result has its own marshaller, like the release and held-event
        // results.
        return Response.ok(DomainMarshaller.marshalReleaseStationAuthResponse(resp)).build();
    }

    @Override
    public String getRecentlyUsedAccounts(String forUser) {
        // The delegate already returns a string, which is used as the response body without
        // further marshalling.
        return _releaseStationManager.getRecentlyUsedAccounts(forUser);
    }

    @POST
    @Path("getRecentlyUsedAccounts/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecentlyUsedAccountsImpl(Params p) {
        String forUser = p.getString("forUser");
        String json = getRecentlyUsedAccounts(forUser);
        return Response.ok(json).build();
    }

    @Override
    public void checkReleaseStationSession(final String authToken, final String releaseStationId) {
        // The result is only whether the delegate returns or throws; there is no return value to
        // report.
        _releaseStationManager.checkReleaseStationSession(authToken, releaseStationId);
    }

    @POST
    @Path("checkReleaseStationSession/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkReleaseStationSessionImpl(Params p) {
        String authToken = p.getString("authToken");
        String releaseStationId = p.getString("releaseStationId");
        checkReleaseStationSession(authToken, releaseStationId);
        return Response.ok().build();
    }

    @Override
    public int getRunningReleaseStationCountThatRequireLicenses() {
        // Forwards the count of running release stations that require licenses.
        return _releaseStationManager.getRunningReleaseStationCountThatRequireLicenses();
    }

    @POST
    @Path("getRunningReleaseStationCountThatRequireLicenses/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRunningReleaseStationCountThatRequireLicensesImpl() {
        // Like getHeldJobCountImpl, this endpoint takes no body and returns the boxed count.
        Integer count = getRunningReleaseStationCountThatRequireLicenses();
        return Response.ok(count).build();
    }

    @Override
    public void associatePayAndReleaseTransactions(String eventId, Long paymentTransactionId, List<Long> usageTransactionIds) {
        // Forwards the event id, one payment transaction id and the list of usage transaction ids
        // to be linked.
        _releaseStationManager.associatePayAndReleaseTransactions(eventId, paymentTransactionId, usageTransactionIds);
    }

    @POST
    @Path("associatePayAndReleaseTransactions/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response associatePayAndReleaseTransactionsImpl(Params p) {
        String eventId = p.getString("eventId");
        Long paymentTransactionId = p.getLong("paymentTransactionId");
        // The usage transaction ids arrive as a JSON list and are read as Long values.
        List<Long> usageTransactionIds = p.getLongList("usageTransactionIds");
        associatePayAndReleaseTransactions(eventId, paymentTransactionId, usageTransactionIds);
        return Response.ok().build();
    }

    @Override
    public List<PrinterViewModel> getRecentlyReleasedFromPrinters(String username, int limit) {
        // limit is a primitive int here, while the HTTP endpoint reads it as an Integer.
        return _releaseStationManager.getRecentlyReleasedFromPrinters(username, limit);
    }

    @POST
    @Path("updateHeldPrintEvent/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateHeldPrintEventImpl(Params p) {
        final String eventId = p.getString("eventId");
        String serializedSettings = p.getString("settings");
        Double cost = p.getDouble("cost");
        Double costWithoutAdjustments = p.getDouble("costWithoutAdjustments");
        // The settings field is a serialized form that is unmarshalled and cast to
        // PrintSettingUpdates; a null result stops the request before any transaction starts.
        PrintSettingUpdates settings = (PrintSettingUpdates) DomainMarshaller.unmarshalSerializable(serializedSettings);
        if (settings == null) {
            // Answers 400 with no body, and updateHeldPrintEvent is not called.
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // The Runnable cast picks the void runInTransaction overload. The two doubles are combined
        // into one PrintEventCost before the update.
        _transactionHelper.runInTransaction((Runnable) () -> updateHeldPrintEvent(eventId, settings, new PrintEventCost(cost, costWithoutAdjustments)));
        return Response.ok().build();
    }

    @Override
    public void updateHeldPrintEvent(String eventId, PrintSettingUpdates settings, PrintEventCost cost) {
        // Forwards the event id, the unmarshalled setting updates and the combined cost.
        _releaseStationManager.updateHeldPrintEvent(eventId, settings, cost);
    }

    @POST
    @Path("isAccountSelectionRequired/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response isAccountSelectionRequiredImpl(Params p) {
        List<String> eventIds = p.getStringList("eventIds");
        // The boolean answer covers the whole list of event ids at once.
        return Response.ok(isAccountSelectionRequired(eventIds)).build();
    }

    @Override
    public boolean isAccountSelectionRequired(List<String> eventIds) {
        // Forwards the whole list in one call.
        return _releaseStationManager.isAccountSelectionRequired(eventIds);
    }

    @POST
    @Path("getRecentlyReleasedFromPrinters/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecentlyReleasedFromPrintersImpl(Params p) {
        String username = p.getString("username");
        // Read as an Integer and unboxed into the int limit of getRecentlyReleasedFromPrinters.
        Integer limit = p.getInteger("limit");

        // The PrinterViewModel list is converted by marshalPrinters before it is returned.
        return Response.ok(DomainMarshaller.marshalPrinters(getRecentlyReleasedFromPrinters(username, limit))).build();
    }
}
