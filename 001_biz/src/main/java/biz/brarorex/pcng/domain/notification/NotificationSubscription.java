/*
 * Entity linking a set of email addresses to one printer group, or to all printers when the group
 * is null. Each belongs to one NotificationSettings row through that class's join column. Equality
 * and hashing use only the printer group, which keeps the owner's HashSet to one subscription per
 * group.
 */
package biz.brarorex.pcng.domain.notification;

import biz.brarorex.pcng.domain.PrinterGroup;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

@Entity
@Table(name = "tbl_notification_subscription")
@TableGenerator(
    name = "notificationSubscriptionIdGen",
    table="tbl_sequences",
    valueColumnName="sequence_next_hi_value",
    pkColumnName="sequence_name" )
public class NotificationSubscription {

  @Id
  @GeneratedValue(strategy = GenerationType.TABLE, generator = "notificationSubscriptionIdGen")
  private long id;

  /**
   * Null means the subscription covers all printers.
   */
  @ManyToOne
  @JoinColumn(name = "printer_group_id")
  private PrinterGroup printerGroup;

  /**
   * Addresses are kept in a separate table with one row per email.
   */
  @ElementCollection
  @CollectionTable(
      name="tbl_notification_subscriber",
      joinColumns=@JoinColumn(name="subscription_id")
  )
  @Column(name="email")
  private Set<String> emails = new HashSet<>();

  public long getId() {
    return id;
  }

  public void setPrinterGroup(PrinterGroup printerGroup) {
    this.printerGroup = printerGroup;
  }

  /**
   * Copies the given collection, so later changes to the caller's list have no effect, and
   * repeated addresses are collapsed. A null argument throws.
   */
  public void setEmails(Collection<String> emails) {
    this.emails = new HashSet<>(emails);
  }

  /**
   * Returns the live set, so changes made through it are persisted.
   */
  public Set<String> getEmails() {
    return emails;
  }


  /**
   * Two subscriptions with the same group are equal whatever their emails, so adding a second one
   * for that group to a HashSet does nothing. Set the group before adding, since the hash depends
   * on it.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    NotificationSubscription that = (NotificationSubscription) o;
    return Objects.equals(printerGroup, that.printerGroup);
  }

  @Override
  public int hashCode() {
    return Objects.hash(printerGroup);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("id", id)
                      .add("printerGroup", printerGroup)
                      .add("emails", emails)
                      .toString();
  }

  public PrinterGroup getPrinterGroup() {
    return printerGroup;
  }
}
