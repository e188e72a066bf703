/*
 * Records the value that a user had for one field type over a date range, persisted in
 * tbl_user_field_history. Dates are truncated to midnight in the default time zone. A null start
 * or end becomes a fixed sentinel date in 1900 or 2099, and threshold dates in 1910 and 2090 let
 * callers test whether a range reaches either boundary. Field values are cut to 200 characters,
 * read back with null shown as empty, and matched without regard to case. The static initializers
 * can call normalizeDate during class loading because it reads only a compile-time constant.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.UserFieldTypeUserType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

/**
 * Captures historical information for user fields over time.
 */
@Entity
@Table(name = "tbl_user_field_history",
       indexes = {
               @Index(name = "ix_user_field_history", columnList = "user_id,field_type,field_value,startDate") })
public class UserFieldHistory
        extends DomainBase {

    // This switch is read by the normalization helpers; while it is false, dates are truncated,
    // values are cut to MAX_FIELD_VALUE_LENGTH and null values read as empty.
    private static final boolean DISABLE_NORMALIZATION = false;

    /**
     * Maximum stored length of the field value.
     *
     * Note: the application truncates any field value longer than 200 characters.
     */
    private static final int MAX_FIELD_VALUE_LENGTH = 200;

    private static final long serialVersionUID = -3715644684138434715L;

    private static final Date BEGINNING_OF_TIME;
    static {
        // The six-argument Calendar.set leaves MILLISECOND at the current time's value, so
        // normalizeDate is needed to zero it and make the sentinel an exact midnight, 1 Feb 1900,
        // in the default time zone.
        Calendar beginningOfTimeCal = Calendar.getInstance();

        // 1900 is BOT by consensus
        beginningOfTimeCal.set(
                1900,
                Calendar.FEBRUARY,
                1,
                0,
                0,
                0);

        BEGINNING_OF_TIME = normalizeDate(beginningOfTimeCal.getTime());
    }

    // Start date of 2099 is EOT by consensus
    private static final Date END_OF_TIME;
    static {
        Calendar endOfTimeCal = Calendar.getInstance();

        endOfTimeCal.set(
                2099,
                Calendar.FEBRUARY,
                1,
                0,
                0,
                0);

        END_OF_TIME = normalizeDate(endOfTimeCal.getTime());
    }

    // Thresholds just inside BEGINNING_OF_TIME and END_OF_TIME, used to detect dates at either boundary
    public static final Date
            BEGINNING_OF_TIME_THRESHOLD;
    static {
        // Start dates on or before 1 Feb 1910 count as at the beginning boundary, so a start
        // stored as BEGINNING_OF_TIME, 1 Feb 1900, passes isBeginningOfTime.
        Calendar beginningOfTimeCal = Calendar.getInstance();

        beginningOfTimeCal.set(
                1910,
                Calendar.FEBRUARY,
                1,
                0,
                0,
                0);

        BEGINNING_OF_TIME_THRESHOLD = normalizeDate(beginningOfTimeCal.getTime());
    }

    public static final Date END_OF_TIME_THRESHOLD;

    static {
        // End dates on or after 1 Feb 2090 count as at the end boundary; END_OF_TIME falls in 2099
        // and so always passes isEndOfTime.
        Calendar endOfTimeCal = Calendar.getInstance();

        endOfTimeCal.set(
                2090,
                Calendar.FEBRUARY,
                1,
                0,
                0,
                0);

        END_OF_TIME_THRESHOLD = normalizeDate(endOfTimeCal.getTime());
    }

    private User _user;

    private UserFieldType _fieldType;

    // Starts as an empty string rather than null.
    private String _fieldValue = StringUtils.EMPTY;

    private Date _startDate;

    private Date _endDate;

    public UserFieldHistory() {
        // NOOP
    }

    // Every value is routed through its setter so that truncation and date normalization apply; a
    // null start or end becomes BEGINNING_OF_TIME or END_OF_TIME.
    public UserFieldHistory(
            User user,
            @Nullable Date startDate,
            @Nullable Date endDate,
            UserFieldType fieldType,
            final String fieldValue) {

        setUser(user);
        setFieldType(fieldType);
        setFieldValue(fieldValue);
        setStartDate(startDate);
        setEndDate(endDate);
    }

    // Uses the same table-based id scheme as the other entities, keyed by this table's name in
    // tbl_sequences.
    @Id
    @Column(name = "user_field_history_id")
    @GeneratedValue(
            strategy = GenerationType.TABLE,
            generator = "table-sequence-generator")
    @TableGenerator(
            name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_user_field_history",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000)
    @Override
    public long getId() {
        return super.getId();
    }

    /**
     * @return the user
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false, foreignKey = @ForeignKey(name = "fk_user_field_history_user"))
    public User getUser() {
        return _user;
    }

    /**
     * @param user
     *            the user to set
     */
    public void setUser(User user) {
        this._user = user;
    }

    /**
     * @return the fieldType
     */
    @Column(nullable = false, length = 20, updatable = false)
    @Type(UserFieldTypeUserType.class)
    public UserFieldType getFieldType() {
        return _fieldType;
    }

    /**
     * @param fieldType
     *            the fieldType to set
     */
    public void setFieldType(UserFieldType fieldType) {
        this._fieldType = fieldType;
    }

    /**
     * Returns the value, mapping null to an empty string.
     */
    private static String getSpecialOracleStringValue(String value) {

        if (DISABLE_NORMALIZATION) {
            return value;
        }

        return value == null ? StringUtils.EMPTY : value;
    }

    @Column(length = MAX_FIELD_VALUE_LENGTH)
    public String getFieldValue() {
        return getSpecialOracleStringValue(_fieldValue);
    }

    public void setFieldValue(String fieldValue) {
        // StringUtils.left keeps the first 200 characters, so a 250-character value is stored as
        // its first 200. A null stays null here and is turned into an empty string by the getter.
        _fieldValue = DISABLE_NORMALIZATION ? fieldValue : StringUtils.left(fieldValue, MAX_FIELD_VALUE_LENGTH);
    }

    public boolean equalsFieldValue(String fieldValue) {
        // A null argument is treated as empty, so equalsFieldValue(null) is true when the stored
        // value is empty; case is ignored, so "Sales" matches "SALES".
        return StringUtils.equalsIgnoreCase(
                getSpecialOracleStringValue(fieldValue),
                getFieldValue());
    }

    public static Date normalizeDate(Date date) {
        if (DISABLE_NORMALIZATION) {
            return date;
        }

        // Null passes through unchanged, which the setters avoid by substituting sentinels first.
        if (date == null) {
            return null;
        }

        // Truncate the date to midnight at the start of the day
        Calendar cal = Calendar.getInstance();
        // The calendar uses the default time zone, so 14:35 on 3 Mar becomes 00:00 on 3 Mar in
        // that zone.
        cal.setTime(date);
        cal.set(
                Calendar.HOUR_OF_DAY,
                0);
        cal.set(
                Calendar.MINUTE,
                0);
        cal.set(
                Calendar.SECOND,
                0);
        cal.set(
                Calendar.MILLISECOND,
                0);

        return cal.getTime();
    }

    /**
     * Stored as midnight of the day.
     *
     * @return the startDate
     */
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getStartDate() {
        return _startDate;
    }

    /**
     * @param startDate
     *            the startDate to set
     */
    public void setStartDate(@Nullable Date startDate) {
        // Null means the range is open at the start; the sentinel is already at midnight, so it is
        // not normalized again.
        this._startDate = (startDate == null) ? BEGINNING_OF_TIME : normalizeDate(startDate);
    }

    /**
     * Stored as midnight of the day.
     *
     * @return the endDate
     */
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getEndDate() {
        return _endDate;
    }

    /**
     * @param endDate
     *            the endDate to set
     */
    public void setEndDate(@Nullable Date endDate) {
        // Null means the range is still open, which is what isCurrentValue tests for.
        this._endDate = (endDate == null) ? END_OF_TIME : normalizeDate(endDate);
    }

    // This is true only when the end date exactly equals END_OF_TIME. It needs an end
    // date set, because compareTo on a null date throws.
    @Transient
    public boolean isCurrentValue() {
        int result = END_OF_TIME.compareTo(normalizeDate(_endDate));
        return result == 0;
    }

    @Transient
    public boolean isBeginningOfTime() {
        // Throws NullPointerException when no start date has been set, as on an instance from the
        // no-arg constructor.
        return _startDate.compareTo(BEGINNING_OF_TIME_THRESHOLD) <= 0;
    }

    @Transient
    public boolean isEndOfTime() {
        // Throws NullPointerException when no end date has been set; setEndDate(null) avoids this
        // by storing END_OF_TIME.
        return _endDate.compareTo(END_OF_TIME_THRESHOLD) >= 0;
    }

    @Override
    public String toString() {
        return createToStringBuilder().append(
                "id",
                getId()).append(
                        "startDate",
                        getStartDate()).append(
                                "endDate",
                                getEndDate()).append(
                                        "fieldType",
                                        getFieldType()).append(
                                                "fieldValue",
                                                getFieldValue()).append(
                                                        "user",
                                                        getUser()).toString();
    }
}
