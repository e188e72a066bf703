/*
 * Holds one subscription's contact, status, type, date and entitlement data as a mostly mutable
 * domain object. The public constructor turns raw status and type strings into enum constants and
 * copies the entitlement list. The id-only constructor and the package-private setters let code in
 * this package fill an instance step by step. Identity rests on a subset of fields, and equals and
 * hashCode both pass the expiry date through DateTimeUtils.truncateTime. hasStarted and isExpired
 * compare dates against the current clock.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.util.DateTimeUtils;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class Subscription {
  /**
   * Final and set by both constructors; it is the only field the id-only constructor assigns, so
   * the other fields stay null or false until a setter runs.
   */
  private final String id;
  private String orderId;
  private String customerReferenceNumber;
  private String organizationName;
  private String partnerName;
  private String partnerEmail;
  private String partnerPhone;
  private String partnerWebsite;
  private String salesEmail;
  private String salesPhone;
  private String companyWebsite;
  private SubscriptionStatusEnum status;
  private SubscriptionTypeEnum type;
  private boolean isPseudoSubscription;

  /**
   * Jackson writes and reads this as a UTC string with second precision and a literal Z suffix, so
   * milliseconds are not carried; the three dates below use the same format.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
  private Date expiryDate;

  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
  private Date activatedAt;

  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
  private Date startDate;

  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
  private Date createdAt;
  /**
   * Never null: this initialiser covers the id-only constructor, and the public constructor
   * replaces it with a copy.
   */
  private transient List<EntitlementView> entitlements = new ArrayList<>();

  public Subscription(String id, String orderId, String customerReferenceNumber,
      String organizationName,
      String partnerName, String partnerEmail, String partnerPhone, String partnerWebsite,
      String salesEmail,
      String salesPhone, String companyWebsite, String status, String type, Date startDate,
      Date expiryDate,
      Date activatedAt, Date createdAt, boolean isPseudoSubscription,
      List<EntitlementView> entitlements) {
    this.id = id;
    this.orderId = orderId;
    this.customerReferenceNumber = customerReferenceNumber;
    this.organizationName = organizationName;
    this.partnerName = partnerName;
    this.partnerEmail = partnerEmail;
    this.partnerPhone = partnerPhone;
    this.partnerWebsite = partnerWebsite;
    this.salesEmail = salesEmail;
    this.salesPhone = salesPhone;
    this.companyWebsite = companyWebsite;
    // Unrecognised or null status text becomes Unknown rather than failing, and matching ignores
    // case, so "active" yields Active.
    this.status = SubscriptionStatusEnum.fromString(status);
    this.startDate = startDate;
    this.expiryDate = expiryDate;
    this.activatedAt = activatedAt;
    this.createdAt = createdAt;
    this.isPseudoSubscription = isPseudoSubscription;
    // Mutable copy so that addEntitlement keeps working
    this.entitlements = entitlements != null ? new ArrayList<>(entitlements) : new ArrayList<>();
    // An empty type string maps to Default, while null or unmatched text maps to Unknown.
    this.type = SubscriptionTypeEnum.fromString(type);
  }

  Subscription(String id) {
    this.id = id;
  }

  /**
   * Package-private like most setters here, so only code in this package can change these fields
   * after construction.
   */
  void setCustomerReferenceNumber(String customerReferenceNumber) {
    this.customerReferenceNumber = customerReferenceNumber;
  }

  void setPseudoSubscription(boolean isPseudoSubscription) {
    this.isPseudoSubscription = isPseudoSubscription;
  }

  void setOrganizationName(String organizationName) {
    this.organizationName = organizationName;
  }

  void setExpiryDate(Date expiryDate) {
    this.expiryDate = expiryDate;
  }

  public String getId() {
    return id;
  }

  public String getOrderId() {
    return orderId;
  }

  /**
   * Returns the internal list itself, so changes made by the caller show up in this subscription.
   */
  public List<EntitlementView> getEntitlements() {
    return entitlements;
  }

  public String getCustomerReferenceNumber() {
    return customerReferenceNumber;
  }

  public String getOrganizationName() {
    return organizationName;
  }

  public String getPartnerName() {
    return partnerName;
  }

  public String getPartnerEmail() {
    return partnerEmail;
  }

  public String getPartnerPhone() {
    return partnerPhone;
  }

  public String getPartnerWebsite() {
    return partnerWebsite;
  }

  public String getSalesEmail() {
    return salesEmail;
  }

  public String getSalesPhone() {
    return salesPhone;
  }

  public String getCompanyWebsite() {
    return companyWebsite;
  }

  public SubscriptionStatusEnum getStatus() {
    return status;
  }

  public Date getExpiryDate() {
    return expiryDate;
  }

  public Date getActivatedAt() {
    return activatedAt;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public boolean isPseudoSubscription() {
    return isPseudoSubscription;
  }

  public void addEntitlement(EntitlementView entitlement) {
    entitlements.add(entitlement);
  }

  void setPartnerName(String partnerName) {
    this.partnerName = partnerName;
  }

  void setPartnerEmail(String partnerEmail) {
    this.partnerEmail = partnerEmail;
  }

  void setPartnerPhone(String partnerPhone) {
    this.partnerPhone = partnerPhone;
  }

  void setPartnerWebsite(String partnerWebsite) {
    this.partnerWebsite = partnerWebsite;
  }

  void setSalesEmail(String salesEmail) {
    this.salesEmail = salesEmail;
  }

  void setSalesPhone(String salesPhone) {
    this.salesPhone = salesPhone;
  }

  void setCompanyWebsite(String companyWebsite) {
    this.companyWebsite = companyWebsite;
  }

  void setActivatedAt(Date activatedAt) {
    this.activatedAt = activatedAt;
  }

  void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  /**
   * Requires startDate to be set, which the id-only constructor does not do; a start equal to the
   * current millisecond counts as not started.
   */
  public boolean hasStarted() {
    return startDate.before(new Date());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Pattern matching binds that, and subclass instances also pass this check.
    if (!(o instanceof Subscription that)) return false;
    // Type, the contact fields other than partnerName, the other dates and the entitlements are
    // ignored, so two instances differing only there are equal; hashCode must hash exactly these
    // fields.
    return Objects.equals(id, that.id)
        && Objects.equals(orderId, that.orderId)
        && Objects.equals(customerReferenceNumber, that.customerReferenceNumber)
        && Objects.equals(organizationName, that.organizationName)
        && Objects.equals(partnerName, that.partnerName)
        && Objects.equals(status, that.status)
        && Objects.equals(isPseudoSubscription, that.isPseudoSubscription)
        && Objects.equals(withNullSafeTruncatedTime(expiryDate),
        withNullSafeTruncatedTime(that.expiryDate));
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, orderId, customerReferenceNumber,
        organizationName,
        partnerName,
        status,
        isPseudoSubscription, withNullSafeTruncatedTime(expiryDate));
  }

  /**
   * Both equals and hashCode go through here, so equal objects also produce equal hashes.
   */
  private Date withNullSafeTruncatedTime(Date date) {
    return date != null ? DateTimeUtils.truncateTime(date) : null;
  }

  /**
   * ReflectionToStringBuilder by default leaves out transient fields, so the entitlements do not
   * appear in the output.
   */
  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this);
  }

  public SubscriptionTypeEnum getType() {
    return type;
  }

  /**
   * Public, unlike the other setters, so the status can be changed from outside this package.
   */
  public void setStatus(SubscriptionStatusEnum status) {
    this.status = status;
  }

  /**
   * A null expiry means not expired; both sides are truncated before a strict before check, so an
   * expiry that truncates to the same value as now is not yet expired.
   */
  public boolean isExpired() {
    return expiryDate != null
        && DateTimeUtils.truncateTime(expiryDate).before(DateTimeUtils.truncateTime(new Date()));
  }
}
