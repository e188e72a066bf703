/*
 * Collects the properties of an incoming JSON object into one name-to-value map and reads them
 * back through typed getters. Jackson calls setParam once for every property it has no field for,
 * so the whole object ends up in params. The constants name the keys that callers look up. Each
 * scalar getter reads only the first element of a list-valued entry through getFirst, converting
 * Integer or String elements where that getter supports them. The list getters return or convert
 * the whole list, judging its element type from the first element.
 */
package biz.brarorex.pcng.webservices.rest.resources.primary;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Params {

    /**
     * Key names passed to the getters; they are plain string keys into params and carry no logic
     * of their own.
     */
    public static final String MESSAGE = "message";
    public static final String METHOD = "method";
    public static final String AUTH_TOKEN = "authToken";
    public static final String AUTH_DETAILS = "authDetails";
    public static final String CLASS = "class";
    public static final String ARGS = "args";
    public static final String USE_SECONDARY = "useSecondary";
    public static final String USER_NAME="userName";
    public static final String ACCOUNT_ID="accountId";
    public static final String DEVICE_ID="deviceId";
    public static final String ADJUSTMENT="adjustment";
    public static final String JOB_ID="jobId";
    public static final String COST="cost";
    public static final String REQUESTED_TARGET_QUEUES="requestedTargetQueues";
    public static final String AUTO_REFUND="autoRefund";
    public static final String COMMENT="comment";
    public static final String PIN="pin";
    public static final String APIVER="apiver";
    public static final String MAJORVER="majorver";
    public static final String MINORVER="minorver";
    public static final String PATCHVER="patchver";
    public static final String BUILDID="buildid";
    public static final String FILTER="filter";
    public static final String FILTER_OUT="filterOut";
    public static final String SORT_FIELD="sortField";
    public static final String SORT_DESCENDING="sortDescending";
    public static final String LIMIT="limit";
    public static final String ACCOUNTS="accounts";
    public static final String ACCOUNT_NAME="accountName";
    public static final String ADMIN_USERNAME="adminUsername";
    public static final String ADMIN_PASSWORD="adminPassword";
    public static final String CHARGE_TO_USER_NAME="chargeToUserName";
    public static final String REASON="reason";
    public static final String CHARGE_TO_ACCOUNT="chargeToAccount";
    public static final String BALANCE="balance";
    public static final String TRANS_TYPE="transType";
    public static final String FROM="from";
    public static final String TO="to";
    public static final String DETAILS="details";
    public static final String STATUS="status";
    public static final String DATA="data";
    public static final String LOG="log";
    public static final String VENDOR_ID="vendorId";
    public static final String TASK_ID="taskId";
    public static final String TASK_STATUS="taskStatus";
    public static final String TASK_STATUS_MSG="taskStatusMsg";
    public static final String MODULE="module";
    public static final String DISPLAY_NAME="displayName";
    public static final String UNIQUE_NAME="uniqueName";
    public static final String SETTINGS="settings";
    public static final String DEFAULT_FUNCTIONS="defaultFunctions";
    public static final String NOTIFICATION_DATA="notificationData";
    public static final String LOCALE="locale";
    public static final String COST_WITHOUT_ADJUSTMENTS="costWithoutAdjustments";
    public static final String EVENT_IDS="eventIds";
    public static final String USAGE_TRANSACTION_IDS="usageTransactionIds";
    public static final String PAYMENT_TRANSACTION_ID="paymentTransactionId";
    public static final String TASK_ERROR_MSG="taskErrorMsg";
    public static final String TASK_DEVICE_ID="taskDeviceId";
    public static final String TASK_ERROR_RESOLUTION_MSG="taskErrorResolutionMsg";
    public static final String ACCOUNT="account";
    public static final String ACCOUNT_TO_CHARGE="accountToCharge";
    public static final String ALLOW_EXACT_MATCH="allowExactMatch";
    public static final String STATE="state";
    public static final String IS_RELEASE_STATION_MANAGER="isReleaseStationManager";
    public static final String USER_ID="userId";
    public static final String CARD_NUMBER="cardNumber";
    public static final String JOB_SETTINGS="jobSettings";
    public static final String DEVICE="device";
    public static final String DEVICE_TYPE="deviceType";
    public static final String RELEASE_STATION_TYPE="releaseStationType";
    public static final String RELEASE_STATION_ID="releaseStationId";
    public static final String FOR_PRINTERS="forPrinters";
    public static final String PRINTER_ID="printerId";
    public static final String FOR_USER="forUser";
    public static final String EMAIL_ADDRESSES="emailAddresses";
    public static final String EMAIL_ADDRESS="emailAddress";
    public static final String CLIENT_MACHINE="clientMachine";
    public static final String FOR_LIKE_CLIENT_MACHINE="forLikeClientMachine";
    public static final String COMPLETE_REASON="completeReason";
    public static final String CLIENT_IP="clientIP";
    public static final String INCLUDE_DENIED_JOBS="includeDeniedJobs";
    public static final String BLOCK_RELEASE_ON_PRINTER_ERROR="blockReleaseOnPrinterError";
    public static final String EVENT_ID="eventId";
    public static final String AMOUNT="amount";
    public static final String VALUE="value";
    public static final String INCLUDE_ACCOUNT_SELECTION_JOBS= "includeAccountSelectionJobs";
    public static final String CHECK_IF_ENOUGH_CREDIT="checkIfEnoughCredit";
    public static final String CONFIG="config";
    public static final String CONFIG_NAME="configName";
    public static final String LEVEL="level";
    public static final String INCLUDE_USER_NAME_IN_DOCUMENT_NAME="includeUserNameInDocumentName";
    public static final String FOR_LIKE_DOCUMENT_NAME="forLikeDocumentName";
    public static final String USER="user";
    public static final String PASSWORD="password";
    public static final String USERNAME="username";
    public static final String HOSTNAME="hostname";
    public static final String USER_PARAMS="userParams";
    public static final String SERVER="server";
    public static final String LOG_COUNT="logCount";
    public static final String FORCE_CREATION="forceCreation";
    public static final String SUBJECT="subject";
    public static final String UUID="uuid";
    public static final String SERVER_UUIDS="serverUuids";
    public static final String OVERRIDE_COMMENT="overrideComment";
    public static final String OWNERS="owners";
    public static final String TIMEOUT="timeout";
    public static final String SYNCTICKS="syncticks";
    public static final String SCAN_ACTION_ID = "scanActionId";
    public static final String USER_TO_CHARGE="userToCharge";
    public static final String SOURCE="source";

    /**
     * Holds every non-null property received, keyed by JSON property name; values are whatever
     * Jackson built, so JSON arrays arrive as List instances and numbers as Integer, Long or
     * Double depending on their form.
     */
    private Map<String, Object> params = new HashMap<>();

    @JsonAnySetter
    public void setParam(String name, Object object) {
        if (object != null) {
            params.put(name, object);
        }
    }

    public String getString(final String name) {

        // Only a list whose first element is a String yields a result, so ["abc","x"] gives "abc";
        // a bare "abc" gives null because getFirst ignores values that are not lists.
        Object value = getFirst(params.get(name));
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    public List<String> getStringList(final String name) {

        // The cast is unchecked: the list is returned as stored, so its elements are not checked
        // to be Strings, and a caller reading a non-String element gets a ClassCastException at
        // that point.
        Object object = params.get(name);
        if (object instanceof List) {
            return (List<String>) object;
        }
        return null;
    }

    public String[] getStringArray(final String name) {
        // Gives null when the key is absent or not a list; otherwise gives a new array holding the
        // list's elements in order.
        List<String> list = getStringList(name);
        return (null != list) ? getStringList(name).toArray(new String[0]) : null;
    }

    public Long getLong(final String name) {

        // Jackson gives small JSON integers as Integer, so [42] reaches the Integer branch and
        // returns 42L; ["42"] is parsed, and a non-numeric string such as ["x"] throws
        // NumberFormatException rather than returning null.
        Object value = getFirst(params.get(name));
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        } else if (value instanceof String) {
            return Long.valueOf((String) value);
        }
        return null;
    }

    public List<Long> getLongList(final String name) {

        // The element type is judged from the first element only: [1, 2] maps each element through
        // Number::longValue, ["3","4"] parses each string, and an empty list or a missing key
        // returns null.
        final Object object = params.get(name);
        final Object first = getFirst(object);
        if (first instanceof Long) {
            // Returned as stored, without conversion, when the first element is already a Long.
            return ((List<Long>) object);
        } else if (first instanceof Integer) {
            return ((List<Number>) object).stream().map(Number::longValue).collect(Collectors.toList());
        } else if (first instanceof String) {
            return ((List<String>) object).stream().map(Long::valueOf).collect(Collectors.toList());
        } else {
            return null;
        }
    }

    public Boolean getBoolean(final String name) {

        // A string is parsed with Boolean.valueOf, which gives true only for "true" in any letter
        // case, so ["yes"] becomes false rather than null.
        Object value = getFirst(params.get(name));

        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }

    public Boolean getBoolean(final String name, boolean defaultValue) {

        // Falls back to defaultValue whenever the one-argument form returns null, including when
        // the entry is not a list.
        Boolean value = getBoolean(name);
        return (value != null) ? value : defaultValue;
    }

    public Double getDouble(final String name) {

        // Accepts a Double, Integer or String first element, so [2] gives 2.0 and ["2.5"] gives
        // 2.5; a Long element gives null, and an unparsable string throws NumberFormatException.
        Object value = getFirst(params.get(name));
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Integer) {
            return Double.valueOf((Integer)value);
        } else if (value instanceof String) {
            return Double.valueOf((String) value);
        }
        return null;
    }

    public Integer getInteger(final String name) {

        // Only Integer or String first elements are accepted: ["12"] gives 12, an unparsable or
        // out-of-range string throws NumberFormatException, and a Long or Double element gives
        // null.
        Object value = getFirst(params.get(name));
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof String) {
            return Integer.valueOf((String) value);
        }
        return null;
    }


    /**
     * Shared by every scalar getter: returns the first element of a non-empty list, and null for
     * an empty list, for null, or for any value that is not a List.
     */
    private Object getFirst(Object param) {

        if (param instanceof List<?>) {
            List<?> list = (List<?>) param;
            if (!list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }
}
