/*
 * Holds a journalled call as a method name plus a payload string. On construction the payload is
 * split into segments of at most PAYLOAD_SEGMENT_SIZE characters, which getPayload joins back
 * together. Equality and hashing use the id, the method name and the rejoined payload, so two
 * journals with the same text but different segmentations compare equal.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class JobLogJournal extends DomainBase {

    public static final String METHOD_CHARGE_USAGE = "chargeForUsage";
    public static final String METHOD_JOB_DENIED_CANCELLED = "recordDeniedOrCancelled";
    public static final String METHOD_HARDWARE_CHECK = "hardwareCheck";
    public static final String METHOD_DEVICE_API_HARDWARE_CHECK = "deviceAPIHardwareCheck";
    public static final String METHOD_CANCEL_PRINT_JOB = "cancelPrintJob";
    public static final String METHOD_SET_USER_PIN = "setUserPin";
    public static final String METHOD_SET_USER_CARD_NUMBER = "setUserCardNumber";
    public static final String METHOD_DEVICE_CAPABILITIES_UPDATE = "deviceCapabilitiesUpdate";

    // Maximum number of characters per stored payload segment.
    private static final int PAYLOAD_SEGMENT_SIZE = 4000;

    String _methodName;

    List<String> _payloadSegments;

    /**
     * Leaves the name and segments unset for the setters to fill.
     */
    public JobLogJournal() {}

    public JobLogJournal(String methodName, String payload) {
        _methodName = methodName;
        _payloadSegments = splitPayload(payload, PAYLOAD_SEGMENT_SIZE);
    }

    /**
     * Cuts at fixed character offsets. Example: a 9000-character payload yields segments of 4000,
     * 4000 and 1000. An empty payload yields an empty list, which getPayload turns back into an
     * empty string.
     */
    private List<String> splitPayload(String payload, int segmentSize) {
        List<String> segments = new ArrayList<>();
        for (int i = 0; i < payload.length(); i += segmentSize) {
            String payloadSegment = payload.substring(i, Math.min(i + segmentSize, payload.length()));
            segments.add(payloadSegment);
        }
        return segments;
    }

    @Override
    public long getId() {
        return super.getId();
    }

    public String getMethodName() {
        return _methodName;
    }

    public void setMethodName(String methodName) {
        _methodName = methodName;
    }

    public String getPayload() {
        StringBuilder sb = new StringBuilder();
        for (String segment : _payloadSegments) {
            sb.append(segment);
        }
        return sb.toString();
    }

    public List<String> getPayloadSegments() {
        return _payloadSegments;
    }

    public void setPayloadSegments(List<String> payloadSegments) {
        _payloadSegments = payloadSegments;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JobLogJournal)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        JobLogJournal j = (JobLogJournal) obj;
        // Compares the joined payload rather than the segment lists.
        return new EqualsBuilder()
            .append(getId(), j.getId())
            .append(getMethodName(), j.getMethodName())
            .append(getPayload(), j.getPayload())
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getId()).append(getMethodName()).append(getPayload()).toHashCode();
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
