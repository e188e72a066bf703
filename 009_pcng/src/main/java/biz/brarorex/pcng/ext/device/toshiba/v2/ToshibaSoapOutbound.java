/*
 * Wraps one authenticated session against a device's output-management SOAP port, which is taken
 * from an object pool, and exposes quota, log, event-subscription and role operations on it. The
 * constructor logs in straight away and keeps the returned session token, and each later call
 * passes that token to the port. logout ends the session and returns the port to the pool. The
 * static helpers build the service URI and a configured JAX-WS proxy, which the pool can hold as
 * the value behind the PoolRef this class receives. Device failures reach callers as
 * EBridgeServiceException, except where a method recovers from a known fault message.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2;

import biz.brarorex.pcng.ext.device.ExtDeviceType;
import biz.brarorex.pcng.util.SimpleObjectPool;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.collect.ImmutableSet;
import com.sun.xml.ws.util.ByteArrayDataSource;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.datatype.Duration;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

import jp.co.toshibatec.e_studio.common.AddressListType;
import jp.co.toshibatec.e_studio.common.DeviceBasicInfoType;
import jp.co.toshibatec.e_studio.common.FaxQuotaType;
import jp.co.toshibatec.e_studio.common.ImportMethodNameType;
import jp.co.toshibatec.e_studio.common.JobQuotaType;
import jp.co.toshibatec.e_studio.common.LogNameType;
import jp.co.toshibatec.e_studio.common.NameEnableType;
import jp.co.toshibatec.e_studio.common.OperationResultType;
import jp.co.toshibatec.e_studio.common.PrintQuotaType;
import jp.co.toshibatec.e_studio.common.PrivilegeType;
import jp.co.toshibatec.e_studio.common.QuotaCategoryType;
import jp.co.toshibatec.e_studio.common.QuotaManagementSettingType;
import jp.co.toshibatec.e_studio.common.QuotaType;
import jp.co.toshibatec.e_studio.common.RoleSettingType;
import jp.co.toshibatec.e_studio.common.RoleTypeNameType;
import jp.co.toshibatec.e_studio.common.ScanQuotaType;
import jp.co.toshibatec.e_studio.common.SearchKeyType;
import jp.co.toshibatec.e_studio.common.SessionTokenType;
import jp.co.toshibatec.e_studio.common.SizeQuotaType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.FilterListType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.PagingFilterType;
import jp.co.toshibatec.e_studio.deviceservice.devicerecord.log.LogType;
import jp.co.toshibatec.e_studio.eventservice.SubscriptionInfoType;
import jp.co.toshibatec.e_studio.eventservice.UserEventListSubscriptionInfoType;
import jp.co.toshibatec.e_studio.eventservice.UserEventNameListType;
import jp.co.toshibatec.e_studio.eventservice.UserEventNameType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventListSubscriptionInfoType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameListType;
import jp.co.toshibatec.e_studio.eventservice.WorkflowEventNameType;
import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;
import jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementService;
import jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType;
import jp.co.toshibatec.e_studio.userservice.OwnerUserType;
import jp.co.toshibatec.e_studio.userservice.userauthentication.UserAuthenticationType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToshibaSoapOutbound {

    private static final Log logger = LogFactory.getLog(ToshibaSoapOutbound.class);

    private final ExtDeviceType _deviceType;
    private final String _hostName;
    private final OutputManagementServicePortType _port;
    private final SessionTokenType _session;
    private final SimpleObjectPool.PoolRef _portRef;
    /**
     * Workflow events a subscription is expected to cover; used as the default for
     * subscribeWorkflowEvent and as the reference set when checking existing subscriptions for
     * gaps.
     */
    private static final Set<WorkflowEventNameType> DESIRED_WORKFLOW_EVENTS = ImmutableSet
            .of(WorkflowEventNameType.READY, WorkflowEventNameType.COMPLETE, WorkflowEventNameType.RUNNING);

    /**
     * The pool key is cast to a Pair whose first element must be a URI (its host is used only for
     * logging and getHostname), and the pool value must be the port proxy; a different shape fails
     * with ClassCastException. Login happens here, so a bad credential surfaces as
     * EBridgeServiceException from the constructor and no instance is produced.
     */
    public ToshibaSoapOutbound(ExtDeviceType deviceType, SimpleObjectPool.PoolRef portRef, String userName, String passwd) throws EBridgeServiceException {
        this._deviceType = deviceType;
        // Host is read before logging so every later debug line can name the device.
        this._hostName = ((URI) ((Pair) portRef.getKey()).get0()).getHost();

        if (logger.isDebugEnabled()) {
            logger.debug("Establishing Toshiba SOAP connection to: " + this._hostName + ", user: " + userName);
        }
        _portRef = portRef;
        _port = ((OutputManagementServicePortType) portRef.getValue());

        UserAuthenticationType authType = new UserAuthenticationType();
        authType.setLoginName(userName);
        authType.setPassword(passwd);

        long startTime = System.currentTimeMillis();
        // The session token from login is stored once and reused for every call on this object;
        // nothing here refreshes it.
        this._session = this._port.login(authType);
        if (logger.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.debug("Successfully logged in on device: " + this._hostName + " took: "
                    + (endTime - startTime) + " milliseconds");
        }
    }

    /**
     * Within this class, the pooled port is handed back only here, so each instance should be
     * logged out exactly once when done.
     */
    public void logout() throws EBridgeServiceException {

        if (logger.isDebugEnabled()) {
            logger.debug("Logged out on device: " + this._hostName);
        }
        // The release sits in finally so the port goes back to the pool even when the device
        // rejects the logout or the call fails.
        try {
            this._port.logout(this._session);
        } finally {

            _portRef.release();
        }
    }

    public ExtDeviceType getDeviceType() {
        return this._deviceType;
    }

    /**
     * Makes one getBasicDeviceInfo round trip per call; the result is not cached.
     */
    public String getSerialNumber() throws EBridgeServiceException {

        logger.debug("Get basic device info on device: " + this._hostName);
        DeviceBasicInfoType basicInfo = this._port.getBasicDeviceInfo(this._session);
        logger.debug("Got basic info with serialNo = " + basicInfo.getMFPSerialNumber() + " on device: " + this._hostName);
        return basicInfo.getMFPSerialNumber();
    }

    /**
     * Builds a total-only quota where the limit and the current balance are set to the same
     * string, then delegates to the shared retry loop. Double.toString fixes the text form, for
     * example 12.5 becomes "12.5" and 10 becomes "10.0".
     */
    public boolean setQuota(String userId, double balance) throws EBridgeServiceException {
        QuotaCategoryType quota = new QuotaCategoryType();
        QuotaType totalQuota = new QuotaType();
        OwnerUserType owner = new OwnerUserType();
        String balanceStr = Double.toString(balance);

        owner.setID(userId);
        totalQuota.setQuota(balanceStr);
        totalQuota.setBalance(balanceStr);
        totalQuota.setEnable(true);
        quota.setTotal(totalQuota);

        return setQuotaWithRetry(userId, quota, owner);
    }

    /**
     * Calls setAllQuota up to errorLimit times. Only a fault whose message contains "Job exists"
     * (ignoring case) is retried, after a one-second pause; any other fault, or a "Job exists"
     * fault on the fifth attempt, is rethrown. A null message never matches, so it is rethrown at
     * once. Returns true only for OPERATION_SUCCEEDED; other result codes return false without a
     * retry.
     */
    private boolean setQuotaWithRetry(String userId, QuotaCategoryType quota, OwnerUserType owner) throws EBridgeServiceException {
        int errorLimit = 5;
        int quotaErrorDelayMillis = 1000;
        String balanceStr;
        // The balance text is used only for the log lines; a disabled quota carries no balance, so
        // a label is logged instead.
        if (quota.getTotal().isEnable()) {
            balanceStr = quota.getTotal().getBalance();
        } else {
            balanceStr = "disabled";
        }

        // Open-ended loop: every path ends in a return or a throw by attempt errorLimit, for
        // example attempts 1 to 4 may sleep and retry, and attempt 5 rethrows.
        for (int i = 1;; ++i) {
            try {
                logger.debug("Set quota (attempt " + i + ") for userId: " + userId + ", balance: " + balanceStr + " on device: "
                        + this._hostName);
                long startTime = System.currentTimeMillis();
                OperationResultType result = this._port.setAllQuota(owner, quota, this._session);
                if (logger.isDebugEnabled()) {
                    long endTime = System.currentTimeMillis();
                    logger.debug("Set quota (attempt " + i + ") complete for userId: " + userId + " on device: " + this._hostName
                            + " took " + (endTime - startTime) + " milliseconds");
                }
                return (result == OperationResultType.OPERATION_SUCCEEDED);
            } catch (EBridgeServiceException e) {

                if ((StringUtils.containsIgnoreCase(e.getMessage(), "Job exists")) && (i != errorLimit)) {
                    try {
                        logger.debug("Job exists error on set quota for userId: " + userId + " (attempt " + i + ")"
                                + " - sleep for " + quotaErrorDelayMillis + " millis before retrying");
                        Thread.sleep(quotaErrorDelayMillis);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag rather than swallowing it; the loop then
                        // goes on to the next attempt.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    logger.debug("Job exists error on set quota for userId: " + userId + " (attempt " + i + "). Stop after " + errorLimit
                            + " attempts.");
                    throw e;
                }
            }
        }
    }

    /**
     * Sends a total quota with only enable=false set, leaving limit and balance unset, through the
     * same retry path as setQuota.
     */
    public boolean disableQuota(String userId) throws EBridgeServiceException {
        logger.debug("Disable quota for userId: " + userId + " on device: " + this._hostName);

        QuotaCategoryType quota = new QuotaCategoryType();
        QuotaType totalQuota = new QuotaType();
        OwnerUserType owner = new OwnerUserType();

        owner.setID(userId);
        totalQuota.setEnable(false);
        quota.setTotal(totalQuota);

        return setQuotaWithRetry(userId, quota, owner);
    }

    /**
     * Pushes device-wide page and scan costs as an enabled local job quota. Black costs go to the
     * black entry, the colour costs are applied to both full-colour and twin-colour entries,
     * mono-colour is sent as null, and the same scan cost covers black and colour scans. Returns
     * true only when the device reports OPERATION_SUCCEEDED.
     */
    public boolean setQuotaSettings(double colorSmallCost, double colorLargeCost, double blackSmallCost, double blackLargeCost, double scanCost)
            throws EBridgeServiceException {
        if (logger.isDebugEnabled()) {
            logger.debug("Set quota settings for " + this._hostName);
        }
        QuotaManagementSettingType quotaSetting = new QuotaManagementSettingType();

        JobQuotaType jobQuota = new JobQuotaType();
        PrintQuotaType printQuota = new PrintQuotaType();
        FaxQuotaType faxQuota = new FaxQuotaType();
        ScanQuotaType scanQuota = new ScanQuotaType();

        // All costs are sent as decimal strings, so 0.05 becomes "0.05" and 1 becomes "1.0".
        String colorSmallCostStr = Double.toString(colorSmallCost);
        String colorLargeCostStr = Double.toString(colorLargeCost);
        String blackSmallCostStr = Double.toString(blackSmallCost);
        String blackLargeCostStr = Double.toString(blackLargeCost);
        String scanCostStr = Double.toString(scanCost);

        SizeQuotaType printBlack = new SizeQuotaType();
        printBlack.setLarge(blackLargeCostStr);
        printBlack.setSmall(blackSmallCostStr);
        SizeQuotaType printFullColor = new SizeQuotaType();
        printFullColor.setLarge(colorLargeCostStr);
        printFullColor.setSmall(colorSmallCostStr);
        SizeQuotaType printTwinColor = new SizeQuotaType();
        printTwinColor.setLarge(colorLargeCostStr);
        printTwinColor.setSmall(colorSmallCostStr);

        printQuota.setBlack(printBlack);
        printQuota.setFullColor(printFullColor);
        printQuota.setMonoColor(null);
        printQuota.setTwinColor(printTwinColor);

        scanQuota.setBlackScan(scanCostStr);
        scanQuota.setColorScan(scanCostStr);

        jobQuota.setEnable(true);
        // The fax quota is attached as an empty object with no values set.
        jobQuota.setFax(faxQuota);
        jobQuota.setPrint(printQuota);
        jobQuota.setScan(scanQuota);

        quotaSetting.setLocalQuota(jobQuota);

        long startTime = System.currentTimeMillis();
        OperationResultType result = this._port.setQuotaManagementSetting(quotaSetting, this._session);
        if (logger.isDebugEnabled()) {
            long endTime = System.currentTimeMillis();
            logger.debug("Set quota settings complete on device: " + this._hostName + " took " + (endTime - startTime) + " milliseconds");
        }
        return (result == OperationResultType.OPERATION_SUCCEEDED);
    }

    /**
     * Fetches print, scan and sent-fax log records, filtered on the Id key and paged by startEntry
     * and maxEntries. The returned LogType comes straight from the port without post-processing.
     */
    public LogType getLogs(int startId, int startEntry, int maxEntries) throws EBridgeServiceException {
        if (logger.isDebugEnabled()) {
            logger.debug("Retrieve logs for: " + this._hostName + " - startID: " + startId + ", " + ", startEntry: " + startEntry
                    + ", maxEntries: " + maxEntries);
        }

        PagingFilterType pagingFilter = new PagingFilterType();
        pagingFilter.setStartEntry(startEntry);
        pagingFilter.setMaxCount(maxEntries);
        // The logged range is inclusive: startEntry 100 with maxEntries 50 logs "100 - 149".
        logger.debug("pagingFilter: " + startEntry + " - " + (startEntry + maxEntries - 1));

        FilterListType filterList = new FilterListType();
        List<SearchKeyType> keyFilter = filterList.getFilter();
        SearchKeyType searchKey = new SearchKeyType();
        searchKey.setKey("Id");

        // The Id filter value is startId followed by a fixed suffix, so startId 42 produces
        // "42-1999888999".
        searchKey.getValue().add(String.format("%d-1999888999", new Object[] { Integer.valueOf(startId) }));
        logger.debug("Filter: key='" + searchKey.getKey() + "', value='" + (String) searchKey.getValue().get(0) + "'");
        keyFilter.add(searchKey);

        List<LogNameType> logTypes = new ArrayList();
        logTypes.add(LogNameType.PRINT);
        logTypes.add(LogNameType.SCAN);
        logTypes.add(LogNameType.FAX_SENT);

        return this._port.getLog(logTypes, filterList, pagingFilter, this._session);
    }

    /**
     * Removes the login and logout event subscription for the single given callback address; the
     * result code is only logged, so a non-success result does not raise an error.
     */
    public void unsubscribeUserEvent(String appServerURL) throws EBridgeServiceException {
        UserEventNameListType userEventNameList = new UserEventNameListType();
        AddressListType addressList = new AddressListType();
        List<String> addresses = addressList.getAddress();
        if (logger.isDebugEnabled()) {
            logger.debug("Unsubscribing to user events: \"login\", \"logout\" for device: " + this._hostName);
        }
        List<UserEventNameType> eventList = userEventNameList.getEventName();
        eventList.add(UserEventNameType.LOG_IN);
        eventList.add(UserEventNameType.LOG_OUT);

        addresses.add(appServerURL);

        OperationResultType result = this._port.unsubscribeUserEvent(userEventNameList, addressList, this._session);
        if (logger.isDebugEnabled()) {
            logger.debug("Unsubscribed to user event with result: " + result.value());
        }
    }

    /**
     * Registers the given callback address for login and logout events. If the device answers that
     * the subscription is already registered, it renews instead, passing a null event list with
     * the same address; any other fault is rethrown.
     */
    public void subscribeUserEvent(String appServerURL) throws EBridgeServiceException {
        UserEventNameListType userEventNameList = new UserEventNameListType();
        SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();
        AddressListType addressList = new AddressListType();
        List<String> addresses = addressList.getAddress();

        if (logger.isDebugEnabled()) {
            logger.debug("Subscribing to user events: login, logout for device: " + this._hostName);
        }

        addresses.add(appServerURL);
        subscriptionInfo.setAddressList(addressList);

        List<UserEventNameType> eventList = userEventNameList.getEventName();
        eventList.add(UserEventNameType.LOG_IN);
        eventList.add(UserEventNameType.LOG_OUT);

        try {
            OperationResultType result = this._port.subscribeUserEvent(userEventNameList, subscriptionInfo, this._session);

            logger.debug("Subscribed to user event with result: " + result.value());
        } catch (EBridgeServiceException e) {
            if (e.getMessage().contains("already registered")) {
                logger.debug("Renewing user event subscription");
                OperationResultType result = this._port.renewUserEventSubscription(null, subscriptionInfo, this._session);

                logger.debug("Renewed user event with result: " + result.value());
            } else {
                throw e;
            }
        }
    }

    /**
     * Logs every user-event subscription on the device and, when a URL is given, removes
     * subscriptions that point at a different server. Returns the last such foreign address seen,
     * or null. Returns null immediately when debug logging is off and no URL is given, because
     * there is then nothing to log or clean.
     */
    public String dumpAndCleanupUserEventSubscriptions(String message, String unsubscribeOtherServersIfNoThisURL) {
        if ((!logger.isDebugEnabled()) && (unsubscribeOtherServersIfNoThisURL == null)) {
            return null;
        }

        String foundOtherServerAddr = null;
        try {
            List<UserEventListSubscriptionInfoType> infoList = this._port.getAllUserEventSubscriptionInfo(this._session);
            for (UserEventListSubscriptionInfoType info : infoList) {
                UserEventNameListType eventList = info.getEventNameList();
                String eventStr = StringUtils.join(eventList.getEventName(), ", ");
                SubscriptionInfoType subInfo = info.getSubscriptionInfo();
                AddressListType addrList = subInfo.getAddressList();
                String addrStr = StringUtils.join(addrList.getAddress(), ", ");
                Duration duration = subInfo.getExpiry();
                logger.debug("Subscription for " + message + " " + "[events: " + eventStr + "]" + "[addresses: " + addrStr + "]"
                        + "[duration: " + duration + "]");

                // Only subscriptions with exactly one address are candidates, so a subscription
                // shared by several addresses is never removed here.
                if ((unsubscribeOtherServersIfNoThisURL != null) && (addrList.getAddress().size() == 1)) {
                    String addr = (String) addrList.getAddress().get(0);
                    // Foreign means different from the given URL yet ending with the same callback
                    // path suffix, so subscriptions with other paths are left alone.
                    if ((!addr.equals(unsubscribeOtherServersIfNoThisURL)) && (addr.endsWith("/device/toshiba/soap/"))) {
                        try {
                            // The address is recorded before the unsubscribe call, so it is
                            // returned even if that call fails.
                            foundOtherServerAddr = addr;
                            logger.info("Unsubscribing other server user events: " + addr + ", events: " + eventStr);
                            OperationResultType res = this._port.unsubscribeUserEvent(eventList, addrList, this._session);
                            logger.debug(res);
                        } catch (Exception e) {
                            logger.debug("Unable to unsubscribe: " + addr + " Events: " + eventStr + ". Error: " + e.getMessage(), e);
                        }
                    }
                }
            }
        } catch (EBridgeServiceException e) {
            logger.debug("Failed to get user event subscription information");
        }

        return foundOtherServerAddr;
    }

    /**
     * Logs every workflow-event subscription and, when checkEventSubscriptions is true, removes
     * foreign single-address subscriptions as the user-event variant does. It also collects the
     * events already subscribed for appServerURL. If that set lacks any of
     * DESIRED_WORKFLOW_EVENTS, it unsubscribes appServerURL so a later subscribe can register the
     * full set. Returns the last foreign address found, or null.
     */
    public String dumpAndCleanupWorkflowEventSubscriptions(String message, String appServerURL, boolean checkEventSubscriptions) {
        if ((!logger.isDebugEnabled()) && (!checkEventSubscriptions)) {
            return null;
        }

        List<WorkflowEventNameType> workflowEvents = new ArrayList();
        String foundOtherServerAddr = null;
        try {
            List<WorkflowEventListSubscriptionInfoType> infoList = this._port.getAllWorkflowEventSubscriptionInfo(this._session);

            for (WorkflowEventListSubscriptionInfoType info : infoList) {
                WorkflowEventNameListType eventList = info.getEventNameList();
                String eventStr = StringUtils.join(eventList.getEventName(), ", ");
                SubscriptionInfoType subInfo = info.getSubscriptionInfo();
                AddressListType addrList = subInfo.getAddressList();
                String addrStr = StringUtils.join(addrList.getAddress(), ", ");
                Duration duration = subInfo.getExpiry();
                logger.debug("Subscription for " + message + " " + "[events: " + eventStr + "]" + "[addresses: " + addrStr + "]"
                        + "[duration: " + duration + "]");

                if (checkEventSubscriptions) {
                    List<WorkflowEventNameType> eventNames = eventList.getEventName();
                    // Events are gathered from every subscription whose address list contains
                    // appServerURL, including subscriptions shared with other addresses.
                    if (addrList.getAddress().contains(appServerURL)) {
                        workflowEvents.addAll(eventNames);
                    }
                    if (addrList.getAddress().size() == 1) {
                        String addr = (String) addrList.getAddress().get(0);
                        if ((!addr.equals(appServerURL)) && (addr.endsWith("/device/toshiba/soap/"))) {
                            try {
                                foundOtherServerAddr = addr;
                                logger.info("Unsubscribing other server workflow events: " + addr + ", events: " + eventStr);
                                // A blank workflow id is turned into null by trimToNull before the
                                // unsubscribe call.
                                OperationResultType res = this._port.unsubscribeWorkflowEvent(eventList, addrList,
                                        StringUtils.trimToNull(info.getWorkflowId()), this._session);
                                logger.debug(res);
                            } catch (Exception e) {
                                logger.debug("Unable to unsubscribe: " + addr + " Events: " + eventStr + ". Error: " + e.getMessage(), e);
                            }
                        }
                    }
                }
            }

            // With no subscription for appServerURL the collected list is empty and nothing is
            // removed. Example: if the device holds READY and COMPLETE for this URL, RUNNING
            // remains in wantedEvents, so the URL is unsubscribed.
            if ((checkEventSubscriptions) && (!workflowEvents.isEmpty())) {
                Set<WorkflowEventNameType> wantedEvents = new HashSet(DESIRED_WORKFLOW_EVENTS);
                wantedEvents.removeAll(workflowEvents);

                if (!wantedEvents.isEmpty()) {
                    logger.debug("Discovered missing events on workflow subscription and so unsubscribe them all");
                    try {
                        // An unsubscribe failure here is logged and does not stop the method
                        // returning the foreign address.
                        unsubscribeWorkflowEvent(appServerURL);
                    } catch (Exception e) {
                        logger.debug("Unable to unsubscribe all events for: " + appServerURL + ". Error: " + e.getMessage(), e);
                    }
                }
            }
        } catch (EBridgeServiceException e) {
            logger.debug("Failed to get workflow event subscription information");
        }

        return foundOtherServerAddr;
    }

    /**
     * Sends an empty event-name list and a null workflow id for the single given address; the
     * result code is logged, not checked.
     */
    public void unsubscribeWorkflowEvent(String appServerURL) throws EBridgeServiceException {
        WorkflowEventNameListType workflowEventNameList = new WorkflowEventNameListType();
        AddressListType addressList = new AddressListType();
        List<String> addresses = addressList.getAddress();

        if (logger.isDebugEnabled()) {
            logger.debug("Unsubscribing to all workflow events: for device: " + this._hostName);
        }
        String workflowId = null;
        addresses.add(appServerURL);

        OperationResultType result = this._port.unsubscribeWorkflowEvent(workflowEventNameList, addressList, workflowId, this._session);
        if (logger.isDebugEnabled()) {
            logger.debug("Unsubscribed to workflow event with result: " + result.value());
        }
    }

    /**
     * Subscribes the given address to exactly the events in eventTypes, with a null workflow id.
     * An "already registered" fault leads to a renewal that passes a null event list, so the
     * renewal does not resend eventTypes; other faults are rethrown.
     */
    public void subscribeWorkflowEvent(String appServerURL, Set<WorkflowEventNameType> eventTypes) throws EBridgeServiceException {
        WorkflowEventNameListType workflowEventNameList = new WorkflowEventNameListType();
        SubscriptionInfoType subscriptionInfo = new SubscriptionInfoType();
        AddressListType addressList = new AddressListType();
        List<String> addresses = addressList.getAddress();

        if (logger.isDebugEnabled()) {
            logger.debug("Subscribing to workflow events: completion on device: " + this._hostName);
        }

        addresses.add(appServerURL);
        subscriptionInfo.setAddressList(addressList);

        List<WorkflowEventNameType> events = workflowEventNameList.getEventName();
        // Copies the set into the request list; the order follows the set's iteration order.
        for (WorkflowEventNameType e : eventTypes) {
            events.add(e);
        }

        String workflowId = null;
        try {
            OperationResultType result = this._port.subscribeWorkflowEvent(workflowEventNameList, subscriptionInfo, workflowId, this._session);

            logger.debug("Subscribed to workflow event with result: " + result.value());
        } catch (EBridgeServiceException e) {
            if (e.getMessage().contains("already registered")) {
                logger.debug("Renewing workflow event subscription");
                OperationResultType result = this._port.renewWorkflowEventSubscription(null, subscriptionInfo, workflowId, this._session);

                logger.debug("Renewed workflow event with result: " + result.value());
            } else {
                throw e;
            }
        }
    }

    /**
     * Default subscription uses the fixed READY, COMPLETE and RUNNING set.
     */
    public void subscribeWorkflowEvent(String appServerURL) throws EBridgeServiceException {
        subscribeWorkflowEvent(appServerURL, DESIRED_WORKFLOW_EVENTS);
    }

    /**
     * Creates three roles, usernocolor, userfullaccess and userprintonly, in that order. The local
     * name constants are not used; the permission names are repeated as literals in each call. If
     * the device rejects the userfullaccess permission names, that role is retried without
     * ColorPrint, and userprintonly is then also created without ColorPrint.
     */
    public void createRoles() throws EBridgeServiceException {
        String COPY_JOB = "CopyJob";
        String PRINT_JOB = "PrintJob";
        String PRINT_MGMT = "PrintManagement";
        String REM_SCAN = "RemoteScan";
        String INT_FAX_TRANS = "InternetFaxTransmission";
        String FAX_TRANS = "FaxTransmission";

        String FAX_REC_PRINT = "FaxReceivedPrint";
        String COLOR_PRINT = "ColorPrint";
        String STORE_LOCAL = "StoreToLocalStorage";
        String STORE_USB = "StoreToUSBDevice";
        String SEND_EMAIL = "SendEmail";
        String STORE_REMOTE = "StoreToRemoteServer";
        String SCAN_PUSH = "WSScanPush";
        String EFILING_ACCESS = "eFilingAccess";
        String DEV_SETTING = "DeviceSetting";
        String USER_DEPT = "UserDepartmentManagement";
        String JOB_OP = "JobOperation";
        String LOG_READ = "LogRead";
        String LOG_EXPORT = "LogExport";
        String ACC_DIAG = "AccessDiagonosticMode";

        // Records whether the colour permission was rejected, so the last role can be built to
        // match.
        Boolean permissionFailure = Boolean.valueOf(false);

        // Created outside any try block, so every fault from this role except "already exists"
        // propagates and stops the remaining roles.
        createRole("usernocolor", new String[] { "CopyJob", "PrintJob", "PrintManagement", "RemoteScan", "InternetFaxTransmission",
                "FaxTransmission", "FaxReceivedPrint", "StoreToLocalStorage", "StoreToUSBDevice", "SendEmail", "StoreToRemoteServer",
                "WSScanPush", "eFilingAccess", "DeviceSetting", "UserDepartmentManagement", "JobOperation", "LogRead", "LogExport",
                "AccessDiagonosticMode" });

        try {
            createRole(
                    "userfullaccess",
                    new String[] { "CopyJob", "PrintJob", "PrintManagement", "RemoteScan", "InternetFaxTransmission", "FaxTransmission",
                            "FaxReceivedPrint", "ColorPrint", "StoreToLocalStorage", "StoreToUSBDevice", "SendEmail", "StoreToRemoteServer",
                            "WSScanPush", "eFilingAccess", "DeviceSetting", "UserDepartmentManagement", "JobOperation", "LogRead", "LogExport",
                            "AccessDiagonosticMode" });
        } catch (EBridgeServiceException e) {
            // Only the invalid-permission fault triggers the reduced retry; any other fault,
            // including one from the retry itself, propagates.
            if (e.getMessage().contains("permission names are invalid")) {
                permissionFailure = Boolean.valueOf(true);
                logger.debug("Catching invalid permission names and retrying without color");
                createRole("userfullaccess", new String[] { "CopyJob", "PrintJob", "PrintManagement", "RemoteScan", "InternetFaxTransmission",
                        "FaxTransmission", "FaxReceivedPrint", "StoreToLocalStorage", "StoreToUSBDevice", "SendEmail", "StoreToRemoteServer",
                        "WSScanPush", "eFilingAccess", "DeviceSetting", "UserDepartmentManagement", "JobOperation", "LogRead", "LogExport",
                        "AccessDiagonosticMode" });

                logger.debug("Role without color permission worked");
            } else {
                throw e;
            }
        }

        if (permissionFailure.booleanValue()) {
            createRole("userprintonly", new String[] { "PrintJob", "InternetFaxTransmission", "FaxTransmission" });
        } else
            createRole("userprintonly", new String[] { "PrintJob", "ColorPrint", "InternetFaxTransmission", "FaxTransmission" });
    }

    /**
     * Builds one ADMIN-type role whose single privilege shares the role's name and enables each
     * listed permission. A role that already exists is treated as success, so calling createRoles
     * again does not fail on existing roles. A role-limit fault is replaced by a new exception
     * with a readable message that keeps the original fault info and cause; other faults are
     * rethrown unchanged.
     */
    private void createRole(String roleName, String... permList) throws EBridgeServiceException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating role: " + roleName + " for device: " + this._hostName + ", perms: " + Arrays.toString(permList));
        }

        RoleSettingType roleSetting = new RoleSettingType();
        PrivilegeType privilege = new PrivilegeType();

        roleSetting.setName(roleName);
        roleSetting.setDescription(roleName);
        roleSetting.setType(RoleTypeNameType.ADMIN);

        List<PrivilegeType> privileges = roleSetting.getPrivilege();
        privileges.add(privilege);

        privilege.setName(roleName);
        List<NameEnableType> permissions = privilege.getPermission();

        // Each permission is added to the list before its fields are set; the list holds the
        // object reference, so the later setters still take effect.
        for (String perm : permList) {
            NameEnableType nameEnableType = new NameEnableType();
            permissions.add(nameEnableType);
            nameEnableType.setEnable(true);
            nameEnableType.setName(perm);
        }
        try {
            OperationResultType result = this._port.createRole(roleSetting, this._session);
            logger.debug("Create role result: " + result.value());
        } catch (EBridgeServiceException e) {
            if (e.getMessage().contains("already exists")) {
                logger.debug("Role already registered");
            } else {
                if (StringUtils.containsIgnoreCase(e.getMessage(), "limit reached")) {
                    String msg = "Unable to create roles. PaperCut requires 3 roles and Toshiba allows a maximum of 30 roles. Please delete unneeded roles in TopAccess.";

                    throw new EBridgeServiceException(msg, e.getFaultInfo());
                }
                throw e;
            }
        }
    }

    /**
     * Uploads a fixed role-mapping XML that maps department attribute values to the three role
     * names created by createRoles, using OVERWRITE so an existing mapping on the device is
     * replaced.
     */
    public void importRoleInfoFile() throws EBridgeServiceException {
        logger.debug("Import role mapping file for device: " + this._hostName);

        String roleMappingString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<RoleSetting xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.toshibatec.co.jp/e-STUDIO/2009/12/System/RoleMap/v1.3\">\n<RoleSet>\n<Condition>\n<AttributeName>department</AttributeName>\n<AttributeValue>user-full-access</AttributeValue>\n</Condition>\n<Role>userfullaccess</Role>\n</RoleSet>\n<RoleSet>\n<Condition>\n<AttributeName>department</AttributeName>\n<AttributeValue>user-no-color</AttributeValue>\n</Condition>\n<Role>usernocolor</Role>\n</RoleSet>\n<RoleSet>\n<Condition>\n<AttributeName>department</AttributeName>\n<AttributeValue>user-print-only</AttributeValue>\n</Condition>\n<Role>userprintonly</Role>\n</RoleSet>\n</RoleSetting>\n";

        DataSource ds = null;
        try {
            ds = new ByteArrayDataSource(roleMappingString.getBytes("UTF8"), "application/octet-stream");
        } catch (UnsupportedEncodingException e) {
        }
        DataHandler dh = new DataHandler(ds);

        OperationResultType result = this._port.importRoleInfoFile("LDAP_Role_Mapping.xml", dh, ImportMethodNameType.OVERWRITE,
                this._session);

        logger.debug("Result for importRoleInfoFile: " + result.value());
    }

    public static URI getOutputManagerServiceURI(String hostName, int port) {
        try {
            return new URL("http", hostName, port, "/OutputManagementService/").toURI();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Creates a JAX-WS proxy from the bundled WSDL, then points it at the given URI, so the
     * address inside the WSDL is not used. Each call creates a new service and port.
     */
    public static OutputManagementServicePortType getToshibaSOAPProxy(URI url, boolean applyOkiFilter) {
        URL wsdlURL;
        try {
            // The WSDL is loaded from the resources bundled next to the generated service class.
            URL baseURL = OutputManagementService.class.getResource("OutputManagementService.class");
            // Resolving relative to the class resource makes the lookup work both from a directory
            // and from inside a jar.
            wsdlURL = new URL(baseURL, "../WSDL/OutputManagementServiceBinding.wsdl");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        OutputManagementService svc = new OutputManagementService(wsdlURL, new QName("http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService",
                "OutputManagementService"));
        // When applyOkiFilter is set, every port from this service gets a handler chain containing
        // only a new OkiOutboundConversionSOAPHandler.
        if (applyOkiFilter) {
            svc.setHandlerResolver(new HandlerResolver() {
                public List<Handler> getHandlerChain(PortInfo arg0) {
                    return Collections.singletonList((Handler) new OkiOutboundConversionSOAPHandler());
                }
            });
        }
        OutputManagementServicePortType port = svc.getOutputManagementServicePort();
        Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
        // The standard endpoint-address property replaces the WSDL address with the device URI.
        requestContext.put("javax.xml.ws.service.endpoint.address", url.toString());
        // These JAX-WS reference implementation properties are in milliseconds: 10 seconds to
        // connect and 30 seconds for each request.
        requestContext.put("com.sun.xml.ws.connect.timeout", Integer.valueOf(10000));
        requestContext.put("com.sun.xml.ws.request.timeout", Integer.valueOf(30000));
        return port;
    }

    public String getHostname() {
        return this._hostName;
    }
}
