/*
 * Base entity for all notification settings, stored in one table in which type_name tells the
 * subclasses apart. Each instance owns a set of subscriptions: at most one has no printer group
 * (the all-printers subscription) and the rest are tied to printer groups. The email lookups keep
 * the subscriptions whose group is among the given printer groups, plus the all-printers one, and
 * read their addresses.
 */
package biz.brarorex.pcng.domain.notification;

import biz.brarorex.pcng.domain.PrinterGroup;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import org.hibernate.type.YesNoConverter;

/**
 * Ids come from a row in tbl_sequences named by the generator, and NotificationSubscription uses
 * the same table with its own generator.
 */
@Entity
@Table(name = "tbl_notification_settings")
@TableGenerator(
    name = "notificationSettingIdGen",
    table="tbl_sequences",
    valueColumnName="sequence_next_hi_value",
    pkColumnName="sequence_name" )
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "type_name", discriminatorType = DiscriminatorType.STRING)
public abstract class NotificationSettings {

  @Id
  @GeneratedValue(strategy = GenerationType.TABLE, generator = "notificationSettingIdGen")
  private long id;

  @Column(name = "message_template")
  private String messageTemplate;

  @Column
  @Convert(converter = YesNoConverter.class)
  private boolean enabled;

  /**
   * Subscriptions are saved and deleted with their settings, and removing one from this set
   * deletes its row. The set is final, so callers change its contents instead of replacing it.
   */
  @OneToMany(orphanRemoval = true, cascade = CascadeType.ALL)
  @JoinColumn(name = "notification_settings_id", nullable = false)
  private final Set<NotificationSubscription> subscriptions = new HashSet<>();

  public long getId() {
    return id;
  }

  public String getMessageTemplate() {
    return messageTemplate;
  }

  public void setMessageTemplate(String messageTemplate) {
    this.messageTemplate = messageTemplate;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public Set<NotificationSubscription> getSubscriptions() {
    return subscriptions;
  }

  /**
   * Subscriptions compare equal by printer group, so the set holds at most one with a null group;
   * returns null if there is none.
   */
  public NotificationSubscription getAllPrintersSubscription() {
    return subscriptions.stream()
                        .filter(s -> s.getPrinterGroup() == null)
                        .findFirst()
                        .orElse(null);
  }

  public List<NotificationSubscription> getPrinterGroupSubscriptions() {
    return subscriptions.stream()
                        .filter(s -> s.getPrinterGroup() != null)
                        .collect(Collectors.toList());
  }

  /**
   * Collects addresses from the all-printers subscription and from every subscription whose group
   * is in printerGroups. Null and empty addresses are dropped and duplicates are removed. For
   * example, all-printers {a} and group G {a, b}, queried with {G}, give a and b, in no fixed
   * order.
   */
  public List<String> getApplicableEmails(Set<PrinterGroup> printerGroups) {
    return subscriptions.stream()
                        .filter(s -> printerGroups.contains(s.getPrinterGroup()) || s.getPrinterGroup() == null)
                        .map(NotificationSubscription::getEmails)
                        .flatMap(Collection::stream)
                        .filter(email -> email != null && !email.isEmpty())
                        .distinct()
                        .collect(Collectors.toList());
  }

  /**
   * The all-printers subscription goes under the null key. distinct keeps one subscription per
   * group, so toMap never meets a duplicate key. Each list is a new copy, so changing it leaves
   * the subscription's emails alone, and unlike getApplicableEmails, empty strings are kept.
   */
  public Map<PrinterGroup, List<String>> getApplicableEmailsPerGroup(Set<PrinterGroup> printerGroups) {

    return subscriptions.stream()
                        .filter(s -> printerGroups.contains(s.getPrinterGroup()) || s.getPrinterGroup() == null)
                        .distinct()
                        .map(sub -> new AbstractMap.SimpleEntry<>(sub.getPrinterGroup(), new ArrayList<>(sub.getEmails())))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Creates and adds the all-printers subscription if it is missing, then replaces its whole email
   * set.
   */
  public void setAllPrintersSubscriptionEmails(List<String> emails) {
    NotificationSubscription allPrintersSubscription = getAllPrintersSubscription();

    if (allPrintersSubscription == null) {
      allPrintersSubscription = new NotificationSubscription();
      subscriptions.add(allPrintersSubscription);
    }

    allPrintersSubscription.setEmails(emails);
  }

  /**
   * Equality rests only on id and the exact class, so two unsaved instances of one subclass, both
   * with id 0, compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    NotificationSettings that = (NotificationSettings) o;
    return id == that.id;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

}
