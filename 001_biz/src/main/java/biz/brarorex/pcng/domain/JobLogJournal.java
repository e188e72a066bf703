/*
 * A JPA entity that records a journaled method name and its text payload. The constructor cuts the
 * payload into pieces of at most 4000 characters, stored as rows in a separate table ordered by a
 * segment index, so a payload of any length fits columns of that width. getPayload joins the
 * pieces back in that order. Equality and hashing use the id, the method name and the rejoined
 * payload.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Hibernate entity that journals job method calls with their payload.
 */
@Entity
@Table(name = "tbl_job_log_journal", indexes =
        {
                @Index(name = "ix_method_name", columnList = "method_name")
        }
)
public class JobLogJournal extends DomainBase {
    /**
     * Names of the journaled methods.
     */
    public static final String METHOD_CHARGE_USAGE = "chargeForUsage";
    public static final String METHOD_JOB_DENIED_CANCELLED = "recordDeniedOrCancelled";
    public static final String METHOD_HARDWARE_CHECK = "hardwareCheck";
    public static final String METHOD_DEVICE_API_HARDWARE_CHECK = "deviceAPIHardwareCheck";
    public static final String METHOD_CANCEL_PRINT_JOB = "cancelPrintJob";
    public static final String METHOD_SET_USER_PIN = "setUserPin";
    public static final String METHOD_SET_USER_CARD_NUMBER = "setUserCardNumber";
    public static final String METHOD_DEVICE_CAPABILITIES_UPDATE = "deviceCapabilitiesUpdate";

    // Also used as the payload column length, so each stored segment fits its column exactly.
    private static final int PAYLOAD_SEGMENT_SIZE = 4000;
    private static final long serialVersionUID = 701479563917690378L;

    String _methodName;
    // Mapped through getPayloadSegments; the list order is the payload order.
    List<String> _payloadSegments;

    // No-argument constructor for JPA; _payloadSegments stays null until JPA sets it.
    public JobLogJournal() {
    }

    public JobLogJournal(final String methodName, final String payload) {
        _methodName = methodName;
        _payloadSegments = splitPayload(payload, PAYLOAD_SEGMENT_SIZE);
    }

    // Example: a 9000-character payload becomes three segments covering characters [0,4000),
    // [4000,8000) and [8000,9000). An empty payload gives an empty list, and a null payload throws
    // NullPointerException.
    private List<String> splitPayload(String payload, int segmentSize) {
        List<String> segments = new ArrayList<>();

        for (int i = 0; i < payload.length(); i += segmentSize) {
            String payloadSegment = payload.substring(i, Math.min(i + segmentSize, payload.length()));
            segments.add(payloadSegment);
        }

        return segments;
    }

    // Overridden only to attach the mapping. Ids come from the tbl_sequences row named
    // tbl_job_log_journal, starting at 1000 and reserved in blocks of 1000 per fetch.
    @Override
    @Id
    @Column(name = "log_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_job_log_journal",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    @Column(nullable = false, length = 128)
    public String getMethodName() {
        return _methodName;
    }

    public void setMethodName(final String methodName) {
        _methodName = methodName;
    }

    // Not mapped; built on each call by joining the segments in order, so an empty segment list
    // gives an empty string.
    @Transient
    public String getPayload() {
        StringBuilder sb = new StringBuilder();
        for( String segment : _payloadSegments) {
            sb.append(segment);
        }
        return sb.toString();
    }

    @ElementCollection
    @CollectionTable(name = "tbl_job_log_journal_payload",
            joinColumns = @JoinColumn(name = "log_id"),
            indexes = @Index(columnList = "segment")
    )
    @Column(name = "payload", length = PAYLOAD_SEGMENT_SIZE)
    @OrderColumn(name = "segment")
    public List<String> getPayloadSegments() {
        return _payloadSegments;
    }

    public void setPayloadSegments(List<String> payloadSegments) {
        this._payloadSegments = payloadSegments;
    }

    @Override
    public boolean equals(final Object obj) {
        // Also rejects null; a different instance is equal when its id, method name and rejoined
        // payload all match.
        if (!(obj instanceof JobLogJournal j)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        return new EqualsBuilder().append(getId(), j.getId()).append(getMethodName(),
                j.getMethodName()).append(getPayload(),
                j.getPayload()).isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal journals have equal hash codes.
        return new HashCodeBuilder().append(getId()).append(getMethodName()).append(
                getPayload()).toHashCode();
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
