/*
 * Holds one email address of a user, persisted in tbl_user_email_address, with its verification
 * status, verification code and the time the verification was sent. The constructor and
 * setEmailAddress both pass input through WebUtils.normalizeEmail and reject a null result, so an
 * address set through them is stored in normalized form. Equality and hashing use the address,
 * user, status, send time and code but not the id. Ordering uses the status first and then the
 * address. The audit-association methods point at the owning User, and a static predicate picks
 * out verified addresses.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.EmailVerificationStatusUserType;
import biz.brarorex.pcng.service.attributes.NonAuditableProperty;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;

import jakarta.persistence.CascadeType;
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

import java.util.Date;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;

/**
 * This class represents a User Email address. It is associated with a User.
 */
@Entity
@Table(name = "tbl_user_email_address", indexes = {
        @Index(name = "ix_user_email_address", columnList = "email_address"),
        @Index(name = "ix_email_verification_code", columnList = "verification_code") })
public class UserEmailAddress
        extends DomainBase
        implements AuditableAssociation<User>, Comparable<UserEmailAddress> {

    private static final long serialVersionUID = -7751151332030771604L;

    private User _user;

    private String _emailAddress;

    // New instances start as NOT_VERIFIED and only setEmailStatus changes this; the mapped column
    // is declared non-null.
    private EmailVerificationStatus _emailStatus = EmailVerificationStatus.NOT_VERIFIED;

    private Date _verificationSentTime;

    private String _verificationCode;

    public UserEmailAddress() {
        // NOOP
    }

    // Guava's checkNotNull throws NullPointerException when normalization yields null, so this
    // constructor never builds an instance holding a null address.
    public UserEmailAddress(String email) throws IllegalArgumentException {

        String emailNormalized = WebUtils.normalizeEmail(email);

        Preconditions.checkNotNull(emailNormalized);

        _emailAddress = emailNormalized;

    }

    public void setUser(User user) {
        this._user = user;
    }

    /**
     * The User object associated with this User Email Address.
     */
    @ManyToOne(cascade = {
            CascadeType.PERSIST,
            CascadeType.REFRESH }, optional = false)
    @JoinColumn(name = "user_id", foreignKey = @ForeignKey(name = "fk_user_id"))
    @NonAuditableProperty(propertyName = "user")
    public User getUser() {
        return this._user;
    }

    // Ids are drawn from the row of the shared tbl_sequences table whose sequence_name is this
    // table's name; with allocationSize 1000, each read of that row reserves a block of 1000 ids,
    // and numbering starts at 1000.
    @Id
    @Column(name = "user_email_address_id")
    @GeneratedValue(
            strategy = GenerationType.TABLE,
            generator = "table-sequence-generator")
    @TableGenerator(
            name = "table-sequence-generator",
            table = "tbl_sequences",
            pkColumnName = "sequence_name",
            pkColumnValue = "tbl_user_email_address",
            valueColumnName = "sequence_next_hi_value",
            initialValue = 1000,
            allocationSize = 1000)
    @Override
    public long getId() {
        return super.getId();
    }

    @Column(nullable = false)
    public String getEmailAddress() {
        return _emailAddress;
    }

    /**
     * Sets the email address to its normalized form.
     *
     * @throws IllegalArgumentException
     *             if the email is not valid
     */
    public void setEmailAddress(String emailAddress) throws IllegalArgumentException {

        // Applies the same normalization and null check as the String constructor; when the check
        // throws, the assignment below is never reached and the previous address is kept.
        String emailNormalized = WebUtils.normalizeEmail(emailAddress);

        Preconditions.checkNotNull(emailNormalized);

        _emailAddress = emailNormalized;
    }

    /**
     * Sets the verification status of this email address.
     *
     * @param status
     *            The verification status.
     */
    public void setEmailStatus(EmailVerificationStatus status) {
        this._emailStatus = status;
    }

    /**
     * Returns the status of the email address - verified or not
     */
    @Column(nullable = false, length = 30)
    // Use the EmailVerificationStatusUserType bridge class to go between
    // the persisted value and EmailVerificationStatus enum
    @Type(EmailVerificationStatusUserType.class)
    @NonAuditableProperty(propertyName = "emailStatus")
    public EmailVerificationStatus getEmailStatus() {
        return _emailStatus;
    }

    public void setVerificationSentTime(Date verificationSentTime) {
        this._verificationSentTime = verificationSentTime;
    }

    /**
     * @return the verification sent time
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getVerificationSentTime() {
        return _verificationSentTime;
    }

    @Column(length = 20)
    public String getVerificationCode() {
        return this._verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this._verificationCode = verificationCode;
    }

    /**
     * Gets predicate for UserEmailAddress that matches verified status.
     *
     * @return the predicate
     */
    public static Predicate<UserEmailAddress> verifiedPredicate() {
        return VERIFIED_PREDICATE;
    }

    // A null input yields false, and VERIFIED is the receiver of equals, so a null status also
    // yields false rather than throwing; verifiedPredicate hands out this one shared instance.
    private static final Predicate<UserEmailAddress> VERIFIED_PREDICATE = new Predicate<UserEmailAddress>() {
        @Override
        public boolean test(@Nullable UserEmailAddress input) {
            return (input != null) && (EmailVerificationStatus.VERIFIED.equals(input.getEmailStatus()));
        }
    };

    @Override
    public int compareTo(UserEmailAddress rhs) {

        // A null argument sorts after this object, because a negative result places this one
        // first.
        if (rhs == null) {
            return -1;
        }

        // CompareToBuilder stops at the first field that differs and ranks a null field before a
        // non-null one, so the address only decides the order between two entries with the same
        // status.
        return new CompareToBuilder().append(
                _emailStatus,
                rhs.getEmailStatus()).append(
                        _emailAddress,
                        rhs.getEmailAddress()).toComparison();
    }

    @Override
    public String toString() {
        return createToStringBuilder().append(
                "id",
                getId()).append(
                        "email",
                        getEmailAddress()).append(
                                "user",
                                getUser()).append(
                                        "emailStatus",
                                        getEmailStatus()).append(
                                                "verificationSentTime",
                                                getVerificationSentTime()).append(
                                                        "verificationCode",
                                                        getVerificationCode()).toString();
    }

    @Override
    public int hashCode() {

        // HashCodeBuilder requires both numbers to be odd and throws IllegalArgumentException
        // otherwise; 19 and 17 * 17 = 289 both qualify.
        final int prime1 = 19;
        final int prime2 = 17 * 17;

        // Hashes the same five fields that equals compares, so equal objects get equal hashes;
        // like equals, it leaves out the id.
        return new HashCodeBuilder(
                prime1,
                prime2).append(_emailAddress).append(_user).append(_emailStatus).append(_verificationSentTime)
                        .append(_verificationCode).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj instanceof UserEmailAddress) {
            UserEmailAddress rhs = (UserEmailAddress) obj;

            // Compares field values, including the associated user, and never the id, so two
            // unsaved instances with identical data are equal.
            return new EqualsBuilder().append(
                    _emailAddress,
                    rhs._emailAddress).append(
                            _emailStatus,
                            rhs._emailStatus).append(
                                    _verificationSentTime,
                                    rhs._verificationSentTime).append(
                                            _verificationCode,
                                            rhs._verificationCode).append(
                                                    _user,
                                                    rhs._user).isEquals();
        }

        return false;
    }

    @Override
    @Transient
    public String getTypeName() {
        // Reports User's type name rather than this class's, matching getAssociatedObject, which
        // returns the owning user.
        return getTypeName(User.class);
    }

    @Override
    @Transient
    public String getFriendlyName() {
        return getEmailAddress();
    }

    @Override
    @Transient
    @Nullable
    public User getAssociatedObject() {
        return getUser();
    }

    @Override
    public boolean useAssociatedObjectName() {
        return false;
    }

}
