/*
 * Exposes the release-station operations as HTTP POST endpoints under /primary/release, and also
 * implements ReleaseStationManager by forwarding each interface call unchanged to an injected
 * ReleaseStationManager delegate. Each endpoint reads its form parameters and calls the matching
 * interface method on this class. That method forwards to the delegate, and the endpoint wraps the
 * result in a 200 response, usually after turning it into JSON through DomainMarshaller. Endpoints
 * that receive an account id look the Account up and make the release or credit call inside one
 * transaction from TransactionHelper. The JAX-RS runtime fills all four fields through @Context,
 * so none is set by this class.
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
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager.CreditAndBalance;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;

import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/primary/release")
public class ReleaseStationManagerResource implements ReleaseStationManager {

    public static final String PATH = "/primary/release";

    @Context
    private ApplicationLogManager _applicationLogManager;
    /**
     * The delegate that does the real work: every overridden ReleaseStationManager method in this
     * class forwards to it with the same arguments and returns its result as is.
     */
    @Context
    private ReleaseStationManager _releaseStationManager;
    /**
     * Used only to turn an account id from the request into an Account, and always inside a
     * transaction so the loaded entity and the call that uses it share one unit of work.
     */
    @Context
    private AccountManager _accountManager;
    /**
     * Wraps the account-id endpoints and the held-event update so the lookup and the change run in
     * one transaction; the value the lambda returns comes back as Object and is cast by the
     * caller.
     */
    @Context
    private TransactionHelper _transactionHelper;

    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable String chargeToUserName) {
        // Forwards the credit check for a single held event, charged to a user name that may be
        // null, straight to the delegate.
        return _releaseStationManager.hasEnoughCreditToRelease(eventId, chargeToUserName);
    }

    @POST
    @Path("hasEnoughCreditToRelease/user/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response hasEnoughCreditToReleaseUser(
            @FormParam("eventId") String eventId,
            @FormParam("chargeToUserName") String chargeToUserName) {

        // The primitive result is boxed to Boolean so it can be passed to Response.ok as the
        // entity.
        Boolean result = hasEnoughCreditToRelease(eventId, chargeToUserName);
        return Response.ok(result).build();
    }

    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable Account chargeToAccount) {
        // Same credit check as the user-name form, but the charge target is an Account object,
        // which may be null.
        return _releaseStationManager.hasEnoughCreditToRelease(eventId, chargeToAccount);
    }

    @POST
    @Path("hasEnoughCreditToRelease/account/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response hasEnoughCreditToReleaseAccount(
            @FormParam("eventId") String eventId,
            @FormParam("chargeToAccount") Long chargeToAccountId) {

        // The account lookup runs inside the same transaction as the credit check, so the Account
        // it loads is used before that transaction ends.
        Boolean result = (Boolean) _transactionHelper.runInTransaction(() -> {
            // The boxed id goes straight to getAccountById; this class does not check for a
            // missing id or account before the credit check.
            Account acct = _accountManager.getAccountById(chargeToAccountId);
            return hasEnoughCreditToRelease(eventId, acct);
        });
        return Response.ok(result).build();
    }

    @Override
    public boolean hasEnoughCreditToRelease(List<String> eventIds, @Nullable String chargeToUserName) {
        // List form of the credit check: the delegate receives every event id together with one
        // user to charge.
        return _releaseStationManager.hasEnoughCreditToRelease(eventIds, chargeToUserName);
    }

    @POST
    @Path("hasEnoughCreditToRelease/list/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response hasEnoughCreditToReleaseList(
            @FormParam("eventIds") List<String> eventIds,
            @FormParam("chargeToUserName") String chargeToUserName) {

        // Passes the eventIds list bound from the form unchanged; an empty list goes to the
        // delegate as is.
        Boolean result = hasEnoughCreditToRelease(eventIds, chargeToUserName);
        return Response.ok(result).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvent(String eventId, @Nullable String userToCharge,
            @Nullable List<String> requestedTargetQueues, boolean blockReleaseOnPrinterError) {
        // Releases one held event charged to a user name; requestedTargetQueues and userToCharge
        // may be null, and blockReleaseOnPrinterError is passed to the delegate unchanged.
        return _releaseStationManager.releaseHeldPrintEvent(eventId, userToCharge, requestedTargetQueues,
                blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvent/1/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvent1(@FormParam("eventId") String eventId,
            @FormParam("userToCharge") String userToCharge,
            @FormParam("requestedTargetQueues") List<String> requestedTargetQueues,
            @FormParam("blockReleaseOnPrinterError") boolean blockReleaseOnPrinterError) {

        ReleaseResponse resp = releaseHeldPrintEvent(eventId, userToCharge, requestedTargetQueues,
                blockReleaseOnPrinterError);
        // The ReleaseResponse is converted by DomainMarshaller before it becomes the response
        // entity, rather than being handed to the JAX-RS provider directly.
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvent(String eventId, @Nullable Account accountToCharge,
            @Nullable List<String> requestedTargetQueues, @Nullable String overrideComment,
            boolean blockReleaseOnPrinterError) {

        // Account-based release that also carries an optional overrideComment; the argument order
        // differs from the user-name form, so match each overload by its types.
        return _releaseStationManager.releaseHeldPrintEvent(eventId, accountToCharge, requestedTargetQueues,
                overrideComment, blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvent/2/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvent2(@FormParam("eventId") String eventId,
            @FormParam("accountToCharge") Long accountIdToCharge,
            @FormParam("requestedTargetQueues") List<String> requestedTargetQueues,
            @FormParam("overrideComment") String overrideComment,
            @FormParam("blockReleaseOnPrinterError") boolean blockReleaseOnPrinterError) {

        // Both the account lookup and the release happen in one transaction, and the Object it
        // returns is cast back to ReleaseResponse.
        ReleaseResponse resp = (ReleaseResponse) _transactionHelper.runInTransaction(() -> {
            Account accountToCharge = _accountManager.getAccountById(accountIdToCharge);
            return releaseHeldPrintEvent(eventId, accountToCharge, requestedTargetQueues,
                    overrideComment, blockReleaseOnPrinterError);
        });
        // Marshalled the same way as the user-name release, so clients get one response shape for
        // both.
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> eventIds, @Nullable String userToCharge,
            @Nullable List<String> requestedTargetQueues, boolean checkIfEnoughCredit, boolean blockReleaseOnPrinterError) {

        // Batch release charged to a user name; checkIfEnoughCredit is forwarded so the delegate
        // decides whether to run the credit check first.
        return _releaseStationManager.releaseHeldPrintEvents(eventIds, userToCharge, requestedTargetQueues,
                checkIfEnoughCredit, blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvents/1/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvent2(@FormParam("eventIds") List<String> eventIds,
            @FormParam("userToCharge") String userToCharge,
            @FormParam("requestedTargetQueues") List<String> requestedTargetQueues,
            @FormParam("checkIfEnoughCredit") Boolean checkIfEnoughCredit,
            @FormParam("blockReleaseOnPrinterError") boolean blockReleaseOnPrinterError) {

        // The boxed checkIfEnoughCredit form value is unboxed to match the primitive parameter of
        // the interface method.
        ReleaseResponse resp = releaseHeldPrintEvents(eventIds, userToCharge, requestedTargetQueues,
                checkIfEnoughCredit, blockReleaseOnPrinterError);
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> eventIds, @Nullable List<String> requestedTargetQueues,
            @Nullable Account accountToCharge, @Nullable String overrideComment, boolean blockReleaseOnPrinterError) {

        // In this overload the queue list comes before the account, unlike the user-name batch
        // release, where the user comes first.
        return _releaseStationManager.releaseHeldPrintEvents(eventIds, requestedTargetQueues,
                accountToCharge, overrideComment, blockReleaseOnPrinterError);
    }

    @POST
    @Path("releaseHeldPrintEvents/2/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response releaseHeldPrintEvent2(@FormParam("eventIds") List<String> eventIds,
            @FormParam("requestedTargetQueues") List<String> requestedTargetQueues,
            @FormParam("accountToCharge") Long accountIdToCharge,
            @FormParam("overrideComment") String overrideComment,
            @FormParam("blockReleaseOnPrinterError") boolean blockReleaseOnPrinterError) {

        // Uses the same pattern as the single-event account release: the lookup and the batch
        // release share one transaction and the result is cast from Object.
        ReleaseResponse resp = (ReleaseResponse) _transactionHelper.runInTransaction(() -> {
            Account accountToCharge = _accountManager.getAccountById(accountIdToCharge);
            return releaseHeldPrintEvents(eventIds, requestedTargetQueues,
                    accountToCharge, overrideComment, blockReleaseOnPrinterError);
        });
        return Response.ok(DomainMarshaller.marshalReleaseResponse(resp)).build();
    }

    @Override
    public void cancelHeldPrintEvent(String eventId) {
        // Cancellation returns nothing; any failure inside the delegate surfaces as an exception.
        _releaseStationManager.cancelHeldPrintEvent(eventId);
    }

    @POST
    @Path("cancelHeldPrintEvent/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelHeldPrintEventImpl(@FormParam("eventId") String eventId) {

        // If the cancel call throws, execution never reaches the 200 response below.
        cancelHeldPrintEvent(eventId);
        return Response.ok().build();
    }

    @Override
    @Nullable
    public HeldPrintEvent getHeldPrintEvent(String eventId, boolean isReleaseStationManager) {
        // The result is marked @Nullable: the delegate may find no held event for the id.
        return _releaseStationManager.getHeldPrintEvent(eventId, isReleaseStationManager);
    }

    @POST
    @Path("getHeldPrintEvent/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventImpl(@FormParam("eventId") String eventId,
            @FormParam("isReleaseStationManager") Boolean isReleaseStationManager) {

        HeldPrintEvent hpe = getHeldPrintEvent(eventId, isReleaseStationManager);
        // Whatever the delegate returned, null included, is passed to the marshaller as the
        // response body.
        return Response.ok(DomainMarshaller.marshalHeldPrintEvent(hpe)).build();
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(boolean isReleaseStationManager, @Nullable String forUser,
            @Nullable String forClientMachineLike, @Nullable String forDocumentNameLike,
            @Nullable String[] forPrinters, boolean includeDeniedJobs, @Nullable String sortField, boolean sortDescending,
            boolean includeUsernameInDocumentName) {

        // The nine-argument listing has no flag for account-selection jobs; callers that need that
        // flag build a HeldPrintEventCriteria and use the criteria overload.
        return _releaseStationManager.getHeldPrintEvents(isReleaseStationManager, forUser,
                forClientMachineLike, forDocumentNameLike, forPrinters, includeDeniedJobs, sortField,
                sortDescending, includeUsernameInDocumentName);
    }

    @POST
    @Path("getHeldPrintEvents/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventsImpl(@FormParam("isReleaseStationManager") Boolean isReleaseStationManager,
            @FormParam("forUser") String forUser,
            @FormParam("forLikeClientMachine") String forLikeClientMachine,
            @FormParam("forLikeDocumentName") String forLikeDocumentName,
            @FormParam("forPrinters") List<String> forPrinters,
            @FormParam("includeDeniedJobs") Boolean includeDeniedJobs,
            @FormParam("sortField") String sortField,
            @FormParam("sortDescending") Boolean sortDescending,
            @FormParam("includeUserNameInDocumentName") Boolean includeUserNameInDocumentName,
            @FormParam("includeAccountSelectionJobs") @DefaultValue("false") Boolean includeAccountSelectionJobs) {

        // The form values are packed into a HeldPrintEventCriteria, and the criteria overload is
        // used so the account-selection flag reaches the delegate. The list of printers is copied
        // into a String array to match fromArgs.
        List<HeldPrintEvent> heldEvents = getHeldPrintEvents(HeldPrintEventCriteria.fromArgs(
                isReleaseStationManager, forUser, forLikeClientMachine,
                forLikeDocumentName, forPrinters.toArray(new String[0]), sortField, sortDescending, includeDeniedJobs,
                includeUserNameInDocumentName, includeAccountSelectionJobs));
        return Response.ok(DomainMarshaller.marshalHeldPrintEvents(heldEvents)).build();
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(HeldPrintEventCriteria criteria) {
        // All criteria-based listings end here and go to the delegate unchanged.
        return _releaseStationManager.getHeldPrintEvents(criteria);
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String userName, @Nullable String forUser,
            @Nullable String forClientMachineLike, @Nullable String forDocumentNameLike,
            @Nullable String[] forPrinters, @Nullable String sortField, boolean sortDescending,
            boolean includeUsernameInDocumentName) {

        // The criteria are fixed as a release-station-manager query, with false at the two
        // positions where the endpoint variant passes includeDeniedJobs and
        // includeAccountSelectionJobs, so this form never asks for denied or account-selection
        // jobs.
        HeldPrintEventCriteria criteria = HeldPrintEventCriteria.fromArgs(true, forUser,
                forClientMachineLike, forDocumentNameLike, forPrinters, sortField, sortDescending, false,
                includeUsernameInDocumentName, false);
        return getHeldPrintEventsForReleaseManager(userName, criteria);
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String userName, HeldPrintEventCriteria criteria) {
        // The userName is passed to the delegate next to the criteria rather than inside them.
        return _releaseStationManager.getHeldPrintEventsForReleaseManager(userName, criteria);
    }

    /**
     * Unlike the other listing endpoint, here includeDeniedJobs has the false default while
     * includeAccountSelectionJobs has none. The first argument to fromArgs is always true, with no
     * form parameter for it.
     */
    @POST
    @Path("getHeldPrintEventsForReleaseManager/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventsImpl(@FormParam("userName") String userName,
            @FormParam("forUser") String forUser,
            @FormParam("forLikeClientMachine") String forLikeClientMachine,
            @FormParam("forLikeDocumentName") String forLikeDocumentName,
            @FormParam("forPrinters") List<String> forPrinters,
            @FormParam("includeDeniedJobs") @DefaultValue("false") Boolean includeDeniedJobs,
            @FormParam("sortField") String sortField,
            @FormParam("sortDescending") Boolean sortDescending,
            @FormParam("includeUserNameInDocumentName") Boolean includeUserNameInDocumentName,
            @FormParam("includeAccountSelectionJobs") Boolean includeAccountSelectionJobs) {

        // The argument order matches the other listing endpoint, with true in place of the
        // isReleaseStationManager form value.
        HeldPrintEventCriteria criteria = HeldPrintEventCriteria.fromArgs(true, forUser, forLikeClientMachine,
                forLikeDocumentName, forPrinters.toArray(new String[0]), sortField, sortDescending, includeDeniedJobs,
                includeUserNameInDocumentName, includeAccountSelectionJobs);

        // The criteria overload is used so that includeDeniedJobs and includeAccountSelectionJobs
        // from the request reach the delegate, instead of the fixed false values of the
        // string-argument overload.
        List<HeldPrintEvent> heldEvents = getHeldPrintEventsForReleaseManager(userName, criteria);

        return Response.ok(DomainMarshaller.marshalHeldPrintEvents(heldEvents)).build();
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForPhysicalPrinter(String forUser,
            Long printerId, boolean includeDeniedJobs) {

        // Lists held events for one user on one physical printer, found by printer id, with
        // includeDeniedJobs forwarded unchanged.
        return _releaseStationManager.getHeldPrintEventsForPhysicalPrinter(forUser, printerId, includeDeniedJobs);
    }

    /**
     * Served at getHeldPrintEventAccountBalance even though the Java method is named
     * getPrintJobAccountBalanceImpl; an overload with the same name serves the Unsaved path below.
     */
    @POST
    @Path("getHeldPrintEventAccountBalance/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPrintJobAccountBalanceImpl(@FormParam("eventId") String eventId,
            @FormParam("chargeToUsername") String chargeToUsername) {
        CreditAndBalance balance = getHeldPrintEventAccountBalance(eventId, chargeToUsername);
        // CreditAndBalance is serialized with the generic marshalAsJson rather than a dedicated
        // marshaller.
        return Response.ok(DomainMarshaller.marshalAsJson(balance)).build();
    }

    @POST
    @Path("getHeldPrintEventUnsavedAccountBalance/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPrintJobAccountBalanceImpl(@FormParam("eventId") String eventId,
            @FormParam("chargeToUsername") String chargeToUsername, @FormParam("accountId") Long accountId) {
        // Adds the accountId form value and calls the three-argument overload, which passes it to
        // the delegate unchanged.
        CreditAndBalance balance = getHeldPrintEventAccountBalance(eventId, chargeToUsername, accountId);
        return Response.ok(DomainMarshaller.marshalAsJson(balance)).build();
    }

    @Override
    public CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername) {
        return _releaseStationManager.getHeldPrintEventAccountBalance(eventId, chargeToUsername);
    }

    @Override
    public CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername,
            @Nullable Long accountId) {
        // The two-argument and three-argument balance overloads reach separate delegate methods;
        // neither calls the other here.
        return _releaseStationManager.getHeldPrintEventAccountBalance(eventId, chargeToUsername, accountId);
    }

    @POST
    @Path("getHeldPrintEventsForPhysicalPrinter/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldPrintEventsForPhysicalPrinterImpl(@FormParam("forUser") String forUser,
            @FormParam("printerId") Long printerId,
            @FormParam("includeDeniedJobs") Boolean includeDeniedJobs) {

        // The boxed includeDeniedJobs form value is unboxed to the primitive parameter of the
        // interface method.
        List<HeldPrintEvent> heldEvents = getHeldPrintEventsForPhysicalPrinter(forUser, printerId, includeDeniedJobs);
        return Response.ok(DomainMarshaller.marshalHeldPrintEvents(heldEvents)).build();
    }

    @Override
    public int getHeldJobCount() {
        // Returns the delegate's count with no filter applied in this class.
        return _releaseStationManager.getHeldJobCount();
    }

    @POST
    @Path("getHeldJobCount/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldJobCountImpl() {
        // Boxed to Integer so it can be used as the response entity.
        Integer count = getHeldJobCount();
        return Response.ok(count).build();
    }

    @Override
    public ReleaseStationAuthResponse authenticateReleaseStation(String releaseStationId, String releaseStationType,
            String authDetails) {

        // Authenticates a release station from its id, type and authDetails string, all forwarded
        // unchanged to the delegate.
        return _releaseStationManager.authenticateReleaseStation(releaseStationId, releaseStationType, authDetails);
    }

    /**
     * This handler reuses the Java name getHeldJobCountImpl as an overload, but it serves the
     * authenticateReleaseStation path.
     */
    @POST
    @Path("authenticateReleaseStation/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHeldJobCountImpl(@FormParam("releaseStationId") String releaseStationId,
            @FormParam("releaseStationType") String releaseStationType,
            @FormParam("authDetails") String authDetails) {

        ReleaseStationAuthResponse resp = authenticateReleaseStation(releaseStationId, releaseStationType, authDetails);
        // The auth response has its own marshaller in DomainMarshaller.
        return Response.ok(DomainMarshaller.marshalReleaseStationAuthResponse(resp)).build();
    }

    @Override
    public String getRecentlyUsedAccounts(String forUser) {
        return _releaseStationManager.getRecentlyUsedAccounts(forUser);
    }

    @POST
    @Path("getRecentlyUsedAccounts/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecentlyUsedAccountsImpl(@FormParam("forUser") String forUser) {

        // The String from the delegate becomes the entity directly, with no DomainMarshaller step,
        // unlike most of the endpoints here.
        return Response.ok(getRecentlyUsedAccounts(forUser)).build();
    }

    @Override
    public void checkReleaseStationSession(String authToken, String releaseStationId) {
        // The check returns nothing, so an invalid session can only show up as an exception from
        // the delegate.
        _releaseStationManager.checkReleaseStationSession(authToken, releaseStationId);
    }

    @POST
    @Path("checkReleaseStationSession/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkReleaseStationSessionImpl(@FormParam("authToken") String authToken,
            @FormParam("releaseStationId") String releaseStationId) {

        // A 200 with no body follows only when the session check returns without throwing.
        checkReleaseStationSession(authToken, releaseStationId);
        return Response.ok().build();
    }

    @Override
    public int getRunningReleaseStationCountThatRequireLicenses() {
        // Count of running release stations that need licences, taken from the delegate as is.
        return _releaseStationManager.getRunningReleaseStationCountThatRequireLicenses();
    }

    @POST
    @Path("getRunningReleaseStationCountThatRequireLicenses/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRunningReleaseStationCountThatRequireLicensesImpl() {
        Integer count = getRunningReleaseStationCountThatRequireLicenses();
        return Response.ok(count).build();
    }

    @Override
    public void associatePayAndReleaseTransactions(String eventId, Long paymentTransactionId,
            List<Long> usageTransactionIds) {

        // Links a payment transaction id to a list of usage transaction ids for one held event;
        // the delegate receives the list unchanged.
        _releaseStationManager.associatePayAndReleaseTransactions(eventId, paymentTransactionId, usageTransactionIds);
    }

    @POST
    @Path("associatePayAndReleaseTransactions/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response associatePayAndReleaseTransactionsImpl(@FormParam("eventId") String eventId,
            @FormParam("paymentTransactionId") Long paymentTransactionId,
            @FormParam("usageTransactionIds") List<Long> usageTransactionIds) {

        // Responds with an empty 200 once the delegate call returns.
        associatePayAndReleaseTransactions(eventId, paymentTransactionId, usageTransactionIds);
        return Response.ok().build();
    }

    @Override
    public List<PrinterViewModel> getRecentlyReleasedFromPrinters(String username, int limit) {
        // The limit is passed to the delegate as given; this class does not clamp it.
        return _releaseStationManager.getRecentlyReleasedFromPrinters(username, limit);
    }

    @POST
    @Path("updateHeldPrintEvent/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateHeldPrintEventImpl(@FormParam("eventId") String eventId,
            @FormParam("settings") String serializedSettings, @FormParam("cost") Double cost,
            @FormParam("costWithoutAdjustments") Double costWithoutAdjustments) {

        // The settings arrive as a serialized string and are restored through DomainMarshaller,
        // then cast to PrintSettingUpdates.
        final PrintSettingUpdates settings = (PrintSettingUpdates)DomainMarshaller.unmarshalSerializable(
                serializedSettings);
        // A null result answers 400 before any transaction starts, so the update never runs with
        // missing settings.
        if (settings == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The (Runnable) cast makes the lambda a Runnable, so this call has no result. The cost
        // object is built from the two Double form values inside the transaction, just before the
        // update.
        _transactionHelper.runInTransaction((Runnable) () ->
                updateHeldPrintEvent(eventId, settings, new PrintEventCost(cost, costWithoutAdjustments)));
        return Response.ok().build();
    }

    @Override
    public void updateHeldPrintEvent(String eventId, PrintSettingUpdates settings, PrintEventCost cost) {
        // Forwards the settings and the new cost to the delegate.
        _releaseStationManager.updateHeldPrintEvent(eventId, settings, cost);
    }

    @POST
    @Path("isAccountSelectionRequired/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response isAccountSelectionRequiredImpl(@FormParam("eventIds") List<String> eventIds) {

        // The boolean answer is boxed and sent as the entity without a marshaller.
        return Response.ok(isAccountSelectionRequired(eventIds)).build();
    }

    @Override
    public boolean isAccountSelectionRequired(List<String> eventIds) {
        // Decides for the whole list of event ids at once by asking the delegate.
        return _releaseStationManager.isAccountSelectionRequired(eventIds);
    }

    @POST
    @Path("getRecentlyReleasedFromPrinters/{uuid}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecentlyReleasedFromPrintersImpl(@FormParam("username") String username,
            @FormParam("limit") Integer limit) {

        // The boxed limit is unboxed to the int parameter, and the printers are marshalled through
        // marshalPrinters.
        List<PrinterViewModel> printers = getRecentlyReleasedFromPrinters(username, limit);
        return Response.ok(DomainMarshaller.marshalPrinters(printers)).build();
    }
}
