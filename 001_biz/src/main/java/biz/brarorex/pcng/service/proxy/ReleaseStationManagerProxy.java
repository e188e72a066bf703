/*
 * Implements the release-station service on a site server by forwarding each request to a remote
 * endpoint. Each method packs its arguments into a multivalued map of strings, posts the map to a
 * named endpoint, and decodes the reply. Single values go in with putSingle and lists with put.
 * Replies come back as a string map, a JSON string, a Boolean or an Integer, and DomainMarshaller
 * turns the structured ones into domain objects. The wrapper overloads build a
 * HeldPrintEventCriteria and delegate to the criteria overloads, which share toParams for the
 * common filter keys.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.event.PrintEventCost;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;

import com.papercut.server.lang.ext.device.release.PrintSettingUpdates;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Profile;

/**
 * Spring creates this bean only when the siteServer profile is active.
 */
@Profile("siteServer")
public class ReleaseStationManagerProxy extends ProxyBase  implements ReleaseStationManager {
    /**
     * The key authenticateReleaseStation uses for credentials; sensitiveAttributes returns the
     * same constant, so both stay in step if it is renamed.
     */
    private static final String AUTHDETAILS_PARAM = "authDetails";

    /**
     * Hands the base class the path that identifies this service; the endpoint names below are
     * passed separately to each post call.
     */
    public ReleaseStationManagerProxy() {
        super("/master/release");
    }

    /**
     * Reports the auth-details key to the base class as the one sensitive parameter.
     */
    @Override
    protected List<String> sensitiveAttributes() {
        return Collections.singletonList(AUTHDETAILS_PARAM);
    }

    /**
     * A null user name is still put under its key as a null value. BooleanUtils.isTrue maps a null
     * reply to false, so an empty answer reads as not enough credit.
     */
    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable String chargeToUserName) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("chargeToUserName", chargeToUserName);
        Boolean result = post("hasEnoughCreditToRelease/user", params, Boolean.class);
        return BooleanUtils.isTrue(result);
    }

    /**
     * Only the account's id crosses the wire, converted with String.valueOf; a null account sends
     * a null value. The /account suffix keeps this overload apart from the user-name one on the
     * server side.
     */
    @Override
    public boolean hasEnoughCreditToRelease(String eventId, @Nullable Account chargeToAccount) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("chargeToAccount", chargeToAccount == null ? null : String.valueOf(chargeToAccount.getId()));
        Boolean result = post("hasEnoughCreditToRelease/account", params, Boolean.class);
        return BooleanUtils.isTrue(result);
    }

    /**
     * The whole id list goes under the single eventIds key, so one round trip checks all events
     * together rather than one at a time.
     */
    @Override
    public boolean hasEnoughCreditToRelease(List<String> eventIds, @Nullable String chargeToUserName) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.put("eventIds", eventIds);
        params.putSingle("chargeToUserName", chargeToUserName);
        Boolean result = post("hasEnoughCreditToRelease/list", params, Boolean.class);
        return BooleanUtils.isTrue(result);
    }

    /**
     * The boolean travels as "true" or "false". The /1 and /2 suffixes tell the server which
     * overload is meant, because both share one endpoint name.
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvent(String eventId, @Nullable String userToCharge, @Nullable List<String> requestedTargetQueues, boolean blockReleaseOnPrinterError) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("userToCharge", userToCharge);
        params.put("requestedTargetQueues", requestedTargetQueues);
        params.putSingle("blockReleaseOnPrinterError", Boolean.toString(blockReleaseOnPrinterError));
        MultivaluedMap<String, String> result = post("releaseHeldPrintEvent/1", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalReleaseResponse(result);
    }

    /**
     * Same as the user-name release but charged to an account id, and it also carries the optional
     * override comment.
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvent(String eventId, @Nullable Account accountToCharge, @Nullable List<String> requestedTargetQueues, @Nullable String overrideComment, boolean blockReleaseOnPrinterError) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("accountToCharge", accountToCharge == null ? null : String.valueOf(accountToCharge.getId()));
        params.putSingle("overrideComment", overrideComment);
        params.put("requestedTargetQueues", requestedTargetQueues);
        params.putSingle("blockReleaseOnPrinterError", Boolean.toString(blockReleaseOnPrinterError));
        MultivaluedMap<String, String> result = post("releaseHeldPrintEvent/2", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalReleaseResponse(result);
    }

    /**
     * Only this batch overload sends checkIfEnoughCredit; the account-based batch below has no
     * such flag.
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> eventIds, @Nullable String userToCharge, @Nullable List<String> requestedTargetQueues, boolean checkIfEnoughCredit, boolean blockReleaseOnPrinterError) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.put("eventIds", eventIds);
        params.putSingle("userToCharge", userToCharge);
        params.put("requestedTargetQueues", requestedTargetQueues);
        params.putSingle("checkIfEnoughCredit", Boolean.toString(checkIfEnoughCredit));
        params.putSingle("blockReleaseOnPrinterError", Boolean.toString(blockReleaseOnPrinterError));
        MultivaluedMap<String, String> result = post("releaseHeldPrintEvents/1", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalReleaseResponse(result);
    }

    /**
     * The parameter order differs from the user-based batch overload, with queues before the
     * account, but the keys sent are what the server matches on.
     */
    @Override
    public ReleaseResponse releaseHeldPrintEvents(List<String> eventIds, @Nullable List<String> requestedTargetQueues, @Nullable Account accountToCharge, @Nullable String overrideComment, boolean blockReleaseOnPrinterError) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.put("eventIds", eventIds);
        params.put("requestedTargetQueues", requestedTargetQueues);
        params.putSingle("accountToCharge", accountToCharge == null ? null : String.valueOf(accountToCharge.getId()));
        params.putSingle("overrideComment", overrideComment);
        params.putSingle("blockReleaseOnPrinterError", Boolean.toString(blockReleaseOnPrinterError));
        MultivaluedMap<String, String> result = post("releaseHeldPrintEvents/2", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalReleaseResponse(result);
    }

    /**
     * Nothing is read back; the call is made only for its effect on the remote side.
     */
    @Override
    public void cancelHeldPrintEvent(String eventId) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        post("cancelHeldPrintEvent", params);
    }

    /**
     * The reply map is decoded by unmarshalHeldPrintEvent, and the method is marked nullable, so
     * callers must handle a missing event.
     */
    @Nullable
    @Override
    public HeldPrintEvent getHeldPrintEvent(String eventId, boolean isReleaseStationManager) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("isReleaseStationManager", Boolean.toString(isReleaseStationManager));
        MultivaluedMap<String, String> result = post("getHeldPrintEvent", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalHeldPrintEvent(result);
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(boolean isReleaseStationManager, @Nullable String forUser,
                                                   @Nullable String forClientMachineLike, @Nullable String forDocumentNameLike,
                                                   @Nullable String[] forPrinters, boolean includeDeniedJobs,
                                                   @Nullable String sortField, boolean sortDescending, boolean includeUserNameInDocumentName) {
        // fromArgs takes sortField and sortDescending before includeDeniedJobs, unlike this
        // method's own parameter order, so the arguments are reordered here on purpose. A trailing
        // false is added for the last position.
        return getHeldPrintEvents(HeldPrintEventCriteria.fromArgs(
                isReleaseStationManager, forUser, forClientMachineLike, forDocumentNameLike, forPrinters,
                sortField, sortDescending,  includeDeniedJobs, includeUserNameInDocumentName, false
        ));
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEvents(HeldPrintEventCriteria criteria) {
        MultivaluedMap<String, String> params = toParams(criteria);
        // Only this overload adds these two flags on top of the shared filter keys; the
        // release-manager variant sends neither.
        params.putSingle("isReleaseStationManager", Boolean.toString(criteria.isReleaseStationManager()));
        params.putSingle("includeDeniedJobs", Boolean.toString(criteria.isIncludeDeniedJobs()));
        MultivaluedMap<String, String> result = post("getHeldPrintEvents", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalHeldPrintEvents(result);
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String userName,
                             @Nullable String forUser, @Nullable String forClientMachineLike, @Nullable String forDocumentNameLike,
                             @Nullable String[] forPrinters, @Nullable String sortField, boolean sortDescending,
                             boolean includeUserNameInDocumentName) {
        // The first argument is fixed to true in the isReleaseStationManager position and the
        // eighth to false in the includeDeniedJobs position. The criteria overload below forwards
        // neither flag, so these fixed values go no further than the criteria object.
        return getHeldPrintEventsForReleaseManager(
                userName,
                HeldPrintEventCriteria.fromArgs(
                        true, forUser, forClientMachineLike, forDocumentNameLike, forPrinters,
                        sortField, sortDescending, false,
                        includeUserNameInDocumentName, false
                )
        );
    }

    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForReleaseManager(String userName, HeldPrintEventCriteria criteria) {
        // Only userName is added to the shared filter keys, so the criteria's release-manager and
        // denied-jobs flags are not sent.
        MultivaluedMap<String, String> params = toParams(criteria);
        params.putSingle("userName", userName);
        MultivaluedMap<String, String> result = post("getHeldPrintEventsForReleaseManager", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalHeldPrintEvents(result);
    }

    /**
     * The wire names differ from the getters (forLikeClientMachine for getForClientMachineLike,
     * forLikeDocumentName for getForDocumentNameLike) and must match what the remote endpoint
     * reads.
     */
    private static MultivaluedMap<String, String> toParams(HeldPrintEventCriteria criteria) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("forUser", criteria.getForUser());
        params.putSingle("forLikeClientMachine", criteria.getForClientMachineLike());
        params.putSingle("forLikeDocumentName", criteria.getForDocumentNameLike());
        params.putSingle("includeUserNameInDocumentName", Boolean.toString(criteria.isIncludeUsernameInDocumentName()));
        // A null printer array becomes an empty list, so the forPrinters key is always present;
        // for example {"P1","P2"} becomes two values under it.
        if (criteria.getForPrinters() != null) {
            params.put("forPrinters", Arrays.asList(criteria.getForPrinters()));
        } else {
            params.put("forPrinters", new ArrayList<>());
        }
        params.putSingle("sortField", criteria.getSortField());
        params.putSingle("sortDescending", Boolean.toString(criteria.isSortDescending()));
        params.putSingle("includeAccountSelectionJobs", Boolean.toString(criteria.isIncludeAccountSelectionJobs()));
        return params;
    }

    /**
     * printerId goes through String.valueOf, so a null id is sent as the text "null" rather than
     * left out.
     */
    @Override
    public List<HeldPrintEvent> getHeldPrintEventsForPhysicalPrinter(String forUser, Long printerId, boolean includeDeniedJobs) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("forUser", forUser);
        params.putSingle("printerId", String.valueOf(printerId));
        params.putSingle("includeDeniedJobs", Boolean.toString(includeDeniedJobs));
        MultivaluedMap<String, String> result = post("getHeldPrintEventsForPhysicalPrinter", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalHeldPrintEvents(result);
    }

    @Override
    public CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("chargeToUsername", chargeToUsername);
        String result = post("getHeldPrintEventAccountBalance", params, String.class);
        // The balance comes back as a JSON string rather than a map, so it is parsed into
        // CreditAndBalance here.
        return DomainMarshaller.unmarshalFromJson(CreditSourceManager.CreditAndBalance.class, result);
    }

    /**
     * This overload posts to getHeldPrintEventUnsavedAccountBalance, not the endpoint named after
     * the method. A null accountId is sent as a null value, not as the text "null".
     */
    @Override
    public CreditSourceManager.CreditAndBalance getHeldPrintEventAccountBalance(String eventId, @Nullable String chargeToUsername,
                                                            @Nullable Long accountId) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("chargeToUsername", chargeToUsername);
        params.putSingle("accountId", accountId != null ? accountId.toString() : null);
        String result = post("getHeldPrintEventUnsavedAccountBalance", params, String.class);
        return DomainMarshaller.unmarshalFromJson(CreditSourceManager.CreditAndBalance.class, result);
    }

    @Override
    public int getHeldJobCount() {
        // No parameters are sent, and the Integer reply is unboxed into the int result.
        return post("getHeldJobCount", null, Integer.class);
    }

    @Override
    public ReleaseStationAuthResponse authenticateReleaseStation(String releaseStationId, String releaseStationType,
                                                                 String authDetails) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("releaseStationId", releaseStationId);
        params.putSingle("releaseStationType", releaseStationType);
        // Sent under the key listed by sensitiveAttributes, which is what ties these credentials
        // to that hook.
        params.putSingle(AUTHDETAILS_PARAM, authDetails);
        MultivaluedMap<String, String> result = post("authenticateReleaseStation", params, MultivaluedHashMap.class);
        return DomainMarshaller.unmarshalReleaseStationAuthResponse(result);
    }

    /**
     * Returns nothing; the outcome of the session check is left to the remote side and to how post
     * reports it.
     */
    @Override
    public void checkReleaseStationSession(String authToken, String releaseStationId) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("authToken", authToken);
        params.putSingle("releaseStationId", releaseStationId);
        post("checkReleaseStationSession", params);
    }

    @Override
    public int getRunningReleaseStationCountThatRequireLicenses() {
        // No parameters are sent; the count comes back as an Integer and is unboxed.
        return post("getRunningReleaseStationCountThatRequireLicenses", null, Integer.class);
    }

    @Override
    public void associatePayAndReleaseTransactions(String eventId, Long paymentTransactionId,
                                                   List<Long> usageTransactionIds) {
        // Each Long becomes its decimal text, so [5, 12] is sent as "5" and "12" under one key; a
        // null element would become "null".
        final List<String> usageList = usageTransactionIds.stream().map(String::valueOf).collect(Collectors.toList());

        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("eventId", eventId);
        params.putSingle("paymentTransactionId", String.valueOf(paymentTransactionId));
        params.put("usageTransactionIds", usageList);
        post("associatePayAndReleaseTransactions", params);
    }

    @Override
    public List<PrinterViewModel> getRecentlyReleasedFromPrinters(String username, int limit) {
        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("username", username);
        params.putSingle("limit", String.valueOf(limit));
        MultivaluedMap<String, String> result = post("getRecentlyReleasedFromPrinters", params, MultivaluedHashMap.class);
        // The reply map is decoded into printer view models by unmarshalPrinters; limit travels as
        // text, for example 10 becomes "10".
        return DomainMarshaller.unmarshalPrinters(result);
    }

    @Override
    public String getRecentlyUsedAccounts(String forUser) {
        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("forUser", forUser);
        // The server's string reply is returned as is, with no decoding here.
        return post("getRecentlyUsedAccounts", params, String.class);
    }

    @Override
    public void updateHeldPrintEvent(String eventId, PrintSettingUpdates settings, PrintEventCost cost) {
        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        // The settings object is serialized into a single string value by DomainMarshaller, while
        // the two cost figures are sent as plain decimal text.
        final String serializedSettings = DomainMarshaller.marshalSerializable(settings);
        params.putSingle("settings", serializedSettings);
        params.putSingle("eventId", eventId);
        params.putSingle("cost", String.valueOf(cost.getCost()));
        params.putSingle("costWithoutAdjustments", String.valueOf(cost.getCostWithoutAdjustments()));
        // The optional-response post is used and its result is discarded, so an empty reply is
        // accepted.
        postWithOptionalResponse("updateHeldPrintEvent", params, MultivaluedHashMap.class);
    }

    @Override
    public boolean isAccountSelectionRequired(final List<String> eventIds) {
        final MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.put("eventIds", eventIds);
        // As with the credit checks, a null reply becomes false through BooleanUtils.isTrue.
        Boolean result = post("isAccountSelectionRequired", params, Boolean.class);
        return BooleanUtils.isTrue(result);
    }
}
