/*
 * Converts domain objects to and from string forms for transport. Several response and event types
 * become a MultivaluedMap of string lists, single values become strings or string lists, and some
 * data goes through JSON via the shared REST ObjectMapper. Most non-JSON paths end in
 * marshalSerializable, which Java-serializes an object and Base64-encodes the bytes, and in
 * unmarshalSerializable, which reverses that through createObjectInputStream. Deserialization is
 * limited by three settings read once from system properties when the class loads: a class-name
 * filter switch, a maximum object depth and a maximum byte count. Each map-based marshal method
 * writes the keys its matching unmarshal method reads, so key names must change in pairs.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.domain.journaledevent.DeviceCapabilitiesUpdateEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.ext.device.DeviceCapabilities;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.io.SecureObjectInputStream;
import biz.brarorex.pcng.webservices.rest.RestApplication;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;
import com.papercut.server.lang.ext.device.JobReleaseResponse;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Tainted;

import org.apache.commons.lang.StringUtils;
import org.jose4j.base64url.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainMarshaller {

    private static final Logger logger = LoggerFactory.getLogger(DomainMarshaller.class);

    /**
     * These keys are shared by marshalReleaseResponse and the
     * unmarshalReleaseResponse/unmarshalErrorInfo pair that reads them back.
     */
    private static final String RELEASE_RESPONSE_JOBS = "jobsreleased";
    private static final String RELEASE_RESPONSE_ERROR_TYPE = "errortype";
    private static final String RELEASE_RESPONSE_PRINTER_IDS = "errorprinterids";
    private static final String RECENTLY_USED_ACCOUNTS = "recentlyUsedAccounts";
    private static final String RELEASE_RESPONSE_PRINTER_STATUS = "errorprinterstatus";
    /**
     * Byte limit handed to SecureObjectInputStream; it falls back to 10 * 1024 * 1024 = 10485760
     * when the property is unset or not an integer.
     */
    private static final int DESERIALIZE_MAX_BYTES = systemProperty("papercut.domain-marshaller-deserialize-max-bytes",
            10 * 1024 * 1024);
    /**
     * Object depth limit for the filtered stream, with a default of 10 and the same fallback rule.
     */
    private static final int DESERIALIZE_MAX_DEPTH = systemProperty("papercut.domain-marshaller-deserialize-max-depth", 10);
    /**
     * Chooses between the filtered SecureObjectInputStream and a plain ObjectInputStream; an unset
     * property reads as "", and true is passed as the fallback.
     */
    private static final boolean DESERIALIZE_FILTER_ENABLED =
            StringDataUtils.stringToBoolean(System.getProperty("papercut.domain-marshaller-deserialize-filter-enabled", ""), true);

    /**
     * Ints.tryParse returns null for "" (property unset) or for non-numeric text such as "10MB",
     * so the default is used in those cases; a value of "2048" gives 2048.
     */
    private static int systemProperty(final String propName, final int defaultVal) {
        Integer val = Ints.tryParse(System.getProperty(propName, ""));
        if (val == null) {
            return defaultVal;
        } else {
            return val;
        }
    }

    /**
     * The job count is always written as a decimal string. The error type is written by toString
     * only when present. Each printer id is serialized as its own Base64 entry under one key, and
     * the status is written only when both error info and a status exist.
     */
    public static MultivaluedMap<String, String> marshalReleaseResponse(ReleaseResponse resp) {
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        result.putSingle(RELEASE_RESPONSE_JOBS, String.valueOf(resp.getJobsReleased()));
        if (resp.getErrorType() != null) {
            result.putSingle(RELEASE_RESPONSE_ERROR_TYPE, resp.getErrorType().toString());
        }
        if (resp.getErrorInfo() != null) {
            // The id collection is copied to a list because marshalSerializableList takes a List;
            // each id is cast to Serializable there.
            result.put(RELEASE_RESPONSE_PRINTER_IDS,
                    marshalSerializableList(new ArrayList<>(resp.getErrorInfo().getPrinterIds())));
            if (resp.getErrorInfo().getPrinterStatus() != null) {
                result.putSingle(RELEASE_RESPONSE_PRINTER_STATUS, String.valueOf(resp.getErrorInfo().getPrinterStatus()));
            }
        }
        return result;
    }

    /**
     * The jobs key is required: a missing or non-numeric value makes Integer.parseInt throw
     * NumberFormatException. An unknown error type name is only logged and left null, so the call
     * still succeeds.
     */
    public static ReleaseResponse unmarshalReleaseResponse(MultivaluedMap<String, String> resp) {
        int jobsReleased = Integer.parseInt(resp.getFirst(RELEASE_RESPONSE_JOBS));
        ReleaseResponse.ErrorType errorType = null;
        String errorStr = resp.getFirst(RELEASE_RESPONSE_ERROR_TYPE);
        if (StringUtils.isNotBlank(errorStr)) {
            try {
                errorType = ReleaseResponse.ErrorType.valueOf(errorStr);
            } catch (Exception e) {
                logger.error("Unknown ReleaseResponse ErrorType: {}", errorStr);
            }
        }
        JobReleaseResponse.JobReleaseErrorInfo errorInfo = unmarshalErrorInfo(resp);
        return new ReleaseResponse(jobsReleased, errorType, errorInfo);
    }

    /**
     * Error info is built only when the printer-id key exists, so a status sent without ids is
     * ignored. Ids are deserialized and collected into a HashSet, which collapses duplicates. An
     * unrecognised status name is not caught, so the IllegalArgumentException from valueOf reaches
     * the caller.
     */
    private static JobReleaseResponse.JobReleaseErrorInfo unmarshalErrorInfo(
            MultivaluedMap<String, String> resp) {
        List<String> printerIdStrList = resp.get(RELEASE_RESPONSE_PRINTER_IDS);
        String printerStatusStr = resp.getFirst(RELEASE_RESPONSE_PRINTER_STATUS);
        JobReleaseResponse.JobReleaseErrorInfo errorInfo = null;
        JobReleasePrinterStatus printerStatus = null;
        if (printerIdStrList != null) {
            List<Long> printerIdList = unmarshalSerializableList(printerIdStrList);
            HashSet<Long> printerIds = new HashSet<Long>(printerIdList);
            if (StringUtils.isNotBlank(printerStatusStr)) {
                printerStatus = JobReleasePrinterStatus.valueOf(printerStatusStr);
            }
            errorInfo = new JobReleaseResponse.JobReleaseErrorInfo(printerIds, printerStatus);
        }
        return errorInfo;
    }

    /**
     * The whole event travels as one serialized Base64 string under "heldPrintEvent".
     */
    public static MultivaluedMap<String, String> marshalHeldPrintEvent(HeldPrintEvent hpe) {
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        result.putSingle("heldPrintEvent", marshalSerializable(hpe));
        return result;
    }

    /**
     * A blob that fails to decode or deserialize yields null, because unmarshalSerializable
     * swallows errors. A different object type fails at the explicit cast with ClassCastException.
     */
    public static HeldPrintEvent unmarshalHeldPrintEvent(MultivaluedMap<String, String> result) {
        String blob = result.getFirst("heldPrintEvent");
        return (HeldPrintEvent) unmarshalSerializable(blob);
    }

    public static MultivaluedMap<String, String> marshalHeldPrintEvents(List<HeldPrintEvent> heldEvents) {
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        result.put("heldPrintEvents", marshalSerializableList(heldEvents));
        return result;
    }

    /**
     * The "heldPrintEvents" key must be present: a null list from get makes the loop in
     * unmarshalSerializableList throw NullPointerException. Elements that fail to deserialize come
     * back as null.
     */
    public static List<HeldPrintEvent> unmarshalHeldPrintEvents(MultivaluedMap<String, String> result) {
        List<String> serializedList = result.get("heldPrintEvents");
        return unmarshalSerializableList(serializedList);
    }

    /**
     * Both fields are plain strings with no serialization, and the reverse method reads them with
     * getFirst.
     */
    public static MultivaluedMap<String, String>
            marshalReleaseStationAuthResponse(ReleaseStationAuthResponse response) {
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        result.putSingle("authToken", response.getAuthToken());
        result.putSingle("errorMessage", response.getErrorMessage());
        return result;
    }

    public static ReleaseStationAuthResponse unmarshalReleaseStationAuthResponse(
            MultivaluedMap<String, String> result) {
        ReleaseStationAuthResponse resp = new ReleaseStationAuthResponse();
        resp.setAuthToken(result.getFirst("authToken"));
        resp.setErrorMessage(result.getFirst("errorMessage"));
        return resp;
    }

    public static MultivaluedMap<String, String> marshalPrinters(List<PrinterViewModel> printers) {
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        result.put("printers", marshalSerializableList(printers));
        return result;
    }

    public static List<PrinterViewModel> unmarshalPrinters(MultivaluedMap<String, String> result) {
        List<String> serializedList = result.get("printers");
        return unmarshalSerializableList(serializedList);
    }

    /**
     * The flag and id are written as text for unmarshalRegisterDeviceResponse to parse back.
     */
    public static MultivaluedMap<String, String>
            marshalRegisterDeviceResponse(ExtDeviceAPI.RegisterDeviceResponse response) {
        MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
        result.putSingle("success", Boolean.toString(response.isSuccess()));
        result.putSingle("deviceId", Long.toString(response.getDeviceId()));
        result.putSingle("errorCode", response.getErrorCode());
        result.putSingle("errorMessage", response.getErrorMessage());
        return result;
    }

    /**
     * Boolean.parseBoolean turns a missing value or any other text into false. Long.parseLong
     * throws NumberFormatException when deviceId is missing or not numeric.
     */
    public static ExtDeviceAPI.RegisterDeviceResponse unmarshalRegisterDeviceResponse(
            MultivaluedMap<String, String> result) {
        boolean success = Boolean.parseBoolean(result.getFirst("success"));
        long deviceId = Long.parseLong(result.getFirst("deviceId"));
        String errorCode = result.getFirst("errorCode");
        String errorMessage = result.getFirst("errorMessage");
        return new ExtDeviceAPI.RegisterDeviceResponse(success, deviceId, errorCode, errorMessage);
    }

    /**
     * The cast throws ClassCastException for a reason object that is not Serializable, before any
     * bytes are written.
     */
    public static String marshalPrintReason(Object object) {
        return marshalSerializable((Serializable) object);
    }

    public static Object unmarshalPrintReason(String reason) {
        return unmarshalSerializable(reason);
    }

    /**
     * Each entry becomes "key=<Base64 of the serialized value>"; every value must be Serializable
     * or its cast fails.
     */
    public static List<String> marshalNotificationData(Map<String, Object> notificationData) {
        return notificationData.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + marshalSerializable((Serializable) entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Each item is split at the first '=' only, so the value part keeps any later '='. Items with
     * no '=' are skipped, and a value that fails to deserialize is stored as null; "k=abc" gives
     * key "k" and the result of unmarshalling "abc".
     */
    public static Map<String, Object> unmarshalNotificationData(List<String> list) {
        Map<String, Object> notificationData = new HashMap<String, Object>();
        for (String item : list) {
            String[] data = item.split("=", 2);
            if (data.length == 2) {
                notificationData.put(data[0], unmarshalSerializable(data[1]));
            }
        }
        return notificationData;
    }

    public static String marshalNotificationMethod(NotificationMethod object) {
        return marshalSerializable(object);
    }

    public static NotificationMethod unmarshalNotificationMethod(String text) {
        return (NotificationMethod) unmarshalSerializable(text);
    }

    /**
     * Methods travel by enum name rather than in serialized form; unmarshalNotificationMethods
     * resolves each name back with NotificationMethod.getEnum.
     */
    public static List<String> marshalNotificationMethods(List<NotificationMethod> list) {
        return list.stream().map(org.apache.commons.lang.enums.Enum::getName).collect(Collectors.toList());
    }

    public static List<NotificationMethod> unmarshalNotificationMethods(List<String> result) {
        return result.stream().map(NotificationMethod::getEnum).collect(Collectors.toList());
    }

    public static String marshalUserAuthenticationResponse(UserAuthenticationResponse object) {
        return marshalSerializable(object);
    }

    public static UserAuthenticationResponse unmarshalUserAuthenticationResponse(String text) {
        return (UserAuthenticationResponse) unmarshalSerializable(text);
    }

    public static String marshalAccountTransactionType(AccountTransactionType object) {
        return marshalSerializable(object);
    }

    public static AccountTransactionType unmarshalAccountTransactionType(String result) {
        return (AccountTransactionType) unmarshalSerializable(result);
    }

    /**
     * Values stay plain text in "key=value" form, so {"pages":"3"} becomes "pages=3". Since the
     * reverse splits at the first '=', a key must not contain '='.
     */
    public static List<String> marshalUsageDetails(Map<String, String> usageDetails) {
        return usageDetails.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.toList());
    }

    /**
     * Entries without '=' are dropped, and when a key appears twice the later entry overwrites the
     * earlier one.
     */
    public static Map<String, String> unmarshalUsageDetails(List<String> list) {
        Map<String, String> usageDetails = new HashMap<String, String>();
        for (String item : list) {
            String[] data = item.split("=", 2);
            if (data.length == 2) {
                usageDetails.put(data[0], data[1]);
            }
        }
        return usageDetails;
    }

    /**
     * Parses a JSON object into a Map with the shared Jackson mapper. deviceId is read as an
     * Integer, and -1 is used when it is absent.
     */
    public static DeviceCapabilitiesUpdateEvent unmarshalDeviceCapabilities(String stream) {
        Map<String, Object> readMap = unmarshalFromJson(Map.class, stream);
        Integer deviceId = (Integer) readMap.get("deviceId");
        if (deviceId == null) {
            deviceId = -1;
        }
        // The expected shape maps each capability key to a list of objects with a "name" field.
        // For example, {"k":[{"name":"A"}]} yields ["A"] for key "k" before
        // DeviceCapabilities.toEnumList converts it.
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, String>>> capabilitiesMap =
                (Map<String, List<Map<String, String>>>) readMap.get("capabilities");
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = Maps.newHashMap();

        if (capabilitiesMap != null) {
            for (Map.Entry<String, List<Map<String, String>>> entry : capabilitiesMap.entrySet()) {
                List<String> capabilityValues =
                        entry.getValue().stream().map(val -> val.get("name")).collect(Collectors.toList());
                List<? extends org.apache.commons.lang.enums.Enum> capabilitiesEnum =
                        DeviceCapabilities.toEnumList(entry.getKey(), Optional.of(capabilityValues));
                // Keys whose converted list is empty are left out of the event.
                if (!capabilitiesEnum.isEmpty()) {
                    capabilities.put(entry.getKey(), capabilitiesEnum);
                }
            }
        }
        return new DeviceCapabilitiesUpdateEvent(deviceId, capabilities);
    }

    /**
     * Catches any Throwable. Unchecked exceptions and errors are rethrown unchanged by
     * throwIfUnchecked, and checked ones, such as the IOException raised for a non-serializable
     * field, are wrapped in ApplicationException. Failure therefore always ends in an exception,
     * not a null result.
     */
    public static String marshalSerializable(Serializable object) {
        String result = null;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(object);
            result = Base64.encode(baos.toByteArray());
        } catch (Throwable t) {
            logger.error("Marshalling error: {}", t.getMessage(), t);
            Throwables.throwIfUnchecked(t);
            throw new ApplicationException("Marshalling error", t);
        }

        return result;
    }

    /**
     * The opposite policy to marshalSerializable: any failure (bad Base64 or an exception from the
     * stream) is logged and null is returned, never thrown. The cast to T is unchecked, so a wrong
     * type shows up as ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("checkstyle:IllegalCatch")
    public static <T> T unmarshalSerializable(final
    // CHECKSTYLE:OFF
    @Tainted
    // CHECKSTYLE:ON
    String objectAsString) {
        try {
            byte[] data = Base64.decode(objectAsString);
            // Try-with-resources closes the stream before the deserialized object is returned.
            try (ObjectInputStream ois = createObjectInputStream(new ByteArrayInputStream(data))) {
                return (T) ois.readObject();
            }
        } catch (Throwable t) {
            logger.error("Unmarshalling error: {}", t.getMessage(), t);
        }
        return null;
    }

    /**
     * With the filter switch on, these class-name patterns and both limits are handed to
     * SecureObjectInputStream; with it off, a plain ObjectInputStream is returned with none of
     * them. "[Ljava.*" matches arrays of java.* objects, whose class names start with "[L".
     */
    private static ObjectInputStream createObjectInputStream(final
    // CHECKSTYLE:OFF
    @Tainted
    // CHECKSTYLE:ON
    ByteArrayInputStream data
    ) throws IOException {
        // Class name patterns allowed through the deserialization filter
        String[] deserializedPackages = new String[] {
                "biz.brarorex.*",
                "com.papercut.*",
                "java.*",
                "[Ljava.*",
                "org.apache.commons.lang.enums.Enum",
                "com.google.common.collect.ImmutableMap$SerializedForm",
                "com.google.common.collect.ImmutableBiMap$SerializedForm",
        };
        return DESERIALIZE_FILTER_ENABLED
                ? new SecureObjectInputStream(data, DESERIALIZE_MAX_DEPTH, DESERIALIZE_MAX_BYTES, deserializedPackages)
                : new ObjectInputStream(data);
    }

    /**
     * Each element is serialized on its own, so the result holds one Base64 string per element in
     * the same order. An element that is not Serializable fails its cast.
     */
    public static <T> List<String> marshalSerializableList(final
    // CHECKSTYLE:OFF
    List<T> objList) {
        // CHECKSTYLE:ON
        return objList.stream()
                .map(obj -> marshalSerializable((Serializable) obj))
                .collect(Collectors.toList());
    }

    /**
     * Positions are kept: an element that fails comes back as null rather than being removed, so
     * the output size equals the input size.
     */
    public static <T> List<T> unmarshalSerializableList(final
    // CHECKSTYLE:OFF
    @Tainted
    // CHECKSTYLE:ON
    List<String> objects
    ) {
        List<T> list = new ArrayList<>();
        for (String str : objects) {
            T val = unmarshalSerializable(str);
            list.add(val);
        }
        return list;
    }

    /**
     * Uses the ObjectMapper from the REST layer's provider, so the JSON shape matches REST output.
     * Jackson's IOException subclasses are wrapped in ApplicationException.
     */
    public static <T> String marshalAsJson(final T type) {
        ObjectMapper om = RestApplication.ObjectMapperProvider.getObjectMapper();
        try {
            return om.writeValueAsString(type);
        } catch (IOException e) {
            throw new ApplicationException("Failed to serialize value: " + type, e);
        }
    }

    /**
     * Unlike unmarshalSerializable, a parse failure throws ApplicationException instead of
     * returning null.
     */
    public static <T> T unmarshalFromJson(final Class<T> clazz, final String serializedObject) {
        ObjectMapper om = RestApplication.ObjectMapperProvider.getObjectMapper();
        try {
            return om.readValue(serializedObject, clazz);
        } catch (IOException e) {
            throw new ApplicationException("Failed to deserialize class: " + clazz, e);
        }
    }
}
