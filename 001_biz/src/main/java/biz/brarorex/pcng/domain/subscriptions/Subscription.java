/*
 * Holds one subscription's identity, partner and sales contacts, lifecycle dates, classification
 * and its attached entitlements and properties, with status, type and subtype parsed from raw
 * strings when it is built. After construction, only code in this package can change most fields,
 * through package-private setters, while anyone can grow the entitlement and property lists
 * through the add methods or the live lists the getters return. Equality and hashing use the same
 * eight fields, with expiryDate passed through DateTimeUtils.truncateTime first. hasStarted and
 * isExpired read the current clock on every call, so their answers can change between calls.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.util.DateTimeUtils;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.jetbrains.annotations.TestOnly;

public class Subscription {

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
  private SubscriptionSubtypeEnum subtype;
  private boolean isPseudoSubscription;
  /**
   * Jackson writes and reads this date and the three below as UTC text in this pattern instead of
   * as epoch millis.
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
   * Both lists start empty, so the add methods and getProperty work even on an instance built by
   * the test-only constructor.
   */
  private transient List<EntitlementView> entitlements = new ArrayList<>();
  private List<Property> properties = new ArrayList<>();

  public Subscription(String id,
    String orderId,
    String customerReferenceNumber,
    String organizationName,
    String partnerName,
    String partnerEmail,
    String partnerPhone,
    String partnerWebsite,
    String salesEmail,
    String salesPhone,
    String companyWebsite,
    String status,
    String type,
    String subtype,
    Date startDate,
    Date expiryDate,
    Date activatedAt,
    Date createdAt,
    boolean isPseudoSubscription,
    List<EntitlementView> entitlements,
    List<Property> properties) {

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

    this.status = SubscriptionStatusEnum.fromString(status);
    this.startDate = startDate;
    this.expiryDate = expiryDate;
    this.activatedAt = activatedAt;
    this.createdAt = createdAt;
    this.isPseudoSubscription = isPseudoSubscription;
    // A non-null list is copied into a new mutable list; a null argument gives a fresh empty
    // mutable list instead.
    this.entitlements = entitlements != null ? new ArrayList<>(entitlements) : new ArrayList<>();
    this.properties = properties != null ? new ArrayList<>(properties) : new ArrayList<>();
    // type and subtype are parsed like status; SubscriptionSubtypeEnum.fromString gives Unknown
    // for null or unmatched text.
    this.type = SubscriptionTypeEnum.fromString(type);
    this.subtype = SubscriptionSubtypeEnum.fromString(subtype);
  }

  /**
   * Only id is set; status, type, subtype, the dates and the contact fields stay null, while the
   * two lists keep their empty initial values.
   */
  @TestOnly
  Subscription(String id) {
    this.id = id;
  }

  /**
   * Setters like this one let same-package code patch fields after construction; id is the only
   * final field.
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
   * Returns the internal list itself, so changes a caller makes show up in this subscription.
   */
  public List<EntitlementView> getEntitlements() {
    return entitlements;
  }

  public List<Property> getProperties() {
    return properties;
  }

  @Nullable
  public Property getProperty(String propertyName) {
    // Scans in insertion order and returns the first property whose id equals the name exactly, or
    // null when none matches; a later property with the same id is never returned.
    return properties.stream().filter(x -> x.getId().equals(propertyName)).findFirst().orElse(null);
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

  /**
   * Appends with no check for duplicates.
   */
  public void addEntitlement(EntitlementView entitlement) {
    entitlements.add(entitlement);
  }

  public void addProperty(Property property) {
    properties.add(property);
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

  public boolean hasStarted() {
    // Compares against the current instant, so the same subscription can report false now and true
    // later.
    return startDate.before(new Date());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof Subscription that))
      return false;
    // Only these eight fields decide equality; hashCode lists the same ones, so a field added here
    // must be added there too or equal objects could hash differently.
    return Objects.equals(id, that.id) &&
      Objects.equals(orderId, that.orderId) &&
      Objects.equals(customerReferenceNumber, that.customerReferenceNumber) &&
      Objects.equals(organizationName, that.organizationName) &&
      Objects.equals(partnerName, that.partnerName) &&
      Objects.equals(status, that.status) &&
      Objects.equals(isPseudoSubscription, that.isPseudoSubscription) &&
      Objects.equals(withNullSafeTruncatedTime(expiryDate), withNullSafeTruncatedTime(that.expiryDate));
  }

  @Override
  public int hashCode() {
    return Objects.hash(
      id,
      orderId,
      customerReferenceNumber,
      organizationName,
      partnerName,
      status,
      isPseudoSubscription,
      withNullSafeTruncatedTime(expiryDate)
    );
  }

  /**
   * The null check lets equals and hashCode treat two missing expiry dates as equal without
   * calling truncateTime on null.
   */
  private Date withNullSafeTruncatedTime(Date date) {
    return date != null ? DateTimeUtils.truncateTime(date) : null;
  }

  @Override
  public String toString() {
    // By default the reflection builder skips transient fields, so the entitlements list is left
    // out while properties is printed.
    return ReflectionToStringBuilder.toString(this);
  }

  public SubscriptionTypeEnum getType() {
    return type;
  }

  public SubscriptionSubtypeEnum getSubtype() {
    return subtype;
  }

  public boolean isPromotion() {
    // Enum constants are singletons, so == is enough; an Unknown or null subtype is never a
    // promotion.
    return subtype == SubscriptionSubtypeEnum.Promotion;
  }

  @TestOnly
  public void setStatus(SubscriptionStatusEnum status) {
    this.status = status;
  }

  public boolean isExpired() {
    // A null expiryDate is never expired. Both sides are truncated before comparing, so when
    // expiry and now truncate to the same value the subscription is not yet expired; it counts as
    // expired only once now truncates to a later value.
    return expiryDate != null &&
      DateTimeUtils.truncateTime(expiryDate).before(DateTimeUtils.truncateTime(new Date()));
  }
}
