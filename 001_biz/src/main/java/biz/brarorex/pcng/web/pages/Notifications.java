/*
 * Carries a page's notification settings as JSON and builds them from the domain's low-toner and
 * printer-error settings. Notifications holds one Settings for each of the two kinds. Each
 * Settings is filled by one of the two from factories, which copy the domain values and turn each
 * domain subscription into a Subscription. toJson writes the object with Jackson and leaves out
 * null fields; fromJson reads the same shape back, where a Subscription may also carry an Action.
 * Both methods build a new ObjectMapper on every call, so they share no state.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.notification.LowTonerNotificationSettings;
import biz.brarorex.pcng.domain.notification.NotificationSubscription;
import biz.brarorex.pcng.domain.notification.PrinterErrorNotificationSettings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Root of the JSON document; its two fields map to the keys lowToner and printerError.
 */
public class Notifications {

    @JsonProperty
    private Settings lowToner;

    @JsonProperty
    private Settings printerError;

    static Notifications fromJson(final String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(json, Notifications.class);
    }

    String toJson() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        // NON_NULL drops every null field, so a subscription with no action or no printer group is
        // written without that key rather than with a null value.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.writeValueAsString(this);
    }

    public Settings getLowToner() {
        return lowToner;
    }

    public void setLowToner(final Settings lowToner) {
        this.lowToner = lowToner;
    }

    public Settings getPrinterError() {
        return printerError;
    }

    public void setPrinterError(final Settings printerError) {
        this.printerError = printerError;
    }

    /**
     * One notification kind's settings. The same class serves both kinds, so the unit of threshold
     * depends on which factory filled it.
     */
    static class Settings {
        @JsonProperty
        private boolean enabled;
        @JsonProperty
        private String messageTemplate;
        @JsonProperty
        private Integer threshold;//Percentage for low toner, minutes for printer error
        @JsonProperty
        private Subscription allPrinterGroupsSubscription;
        @JsonProperty
        private List<Subscription> subscriptions;
        @JsonProperty
        private boolean onlySendIfNew;

        /**
         * Copies low-toner settings, turning the fractional threshold into whole percent and each
         * printer-group subscription into a Subscription, in the same order.
         */
        static Settings from(LowTonerNotificationSettings settings) {
            Settings lowToner = new Settings();
            lowToner.enabled = settings.isEnabled();
            lowToner.messageTemplate = settings.getMessageTemplate();
            // The domain threshold is a fraction, while the page works in whole percent, so 0.25
            // becomes 25. The result is rounded to the nearest whole percent.
            lowToner.threshold = (int) Math.round(settings.getThreshold() * 100.0);
            // Subscription.from copies the id and emails; when the all-printers subscription has
            // no printer group, printerGroupId stays null.
            lowToner.allPrinterGroupsSubscription =
                    Subscription.from(settings.getAllPrintersSubscription());
            lowToner.subscriptions =
                    settings.getPrinterGroupSubscriptions().stream()
                            .map(Subscription::from)
                            .collect(Collectors.toList());
            lowToner.onlySendIfNew = settings.isOnlySendIfNew();

            return lowToner;
        }

        /**
         * Copies printer-error settings; threshold takes the minutes before notifying with no
         * scaling, so 15 stays 15.
         */
        public static Settings from(PrinterErrorNotificationSettings settings) {
            Settings printerError = new Settings();
            printerError.enabled = settings.isEnabled();
            printerError.messageTemplate = settings.getMessageTemplate();
            printerError.threshold = settings.getMinutesBeforeNotify();
            printerError.allPrinterGroupsSubscription =
                    Subscription.from(settings.getAllPrintersSubscription());
            printerError.subscriptions =
                    settings.getPrinterGroupSubscriptions().stream()
                            .map(Subscription::from)
                            .collect(Collectors.toList());

            return printerError;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getMessageTemplate() {
            return messageTemplate;
        }

        public Integer getThreshold() {
            return threshold;
        }

        public Subscription getAllPrinterGroupsSubscription() {
            return allPrinterGroupsSubscription;
        }

        public List<Subscription> getSubscriptions() {
            return subscriptions;
        }

        public boolean isOnlySendIfNew() {
            return onlySendIfNew;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("enabled", enabled)
                    .add("messageTemplate", messageTemplate)
                    .add("threshold", threshold)
                    .add("allPrinterGroupsSubscription", allPrinterGroupsSubscription)
                    .add("subscriptions", subscriptions)
                    .toString();
        }

        /**
         * One recipient list: an optional printer group id plus email addresses, Serializable
         * under a fixed serialVersionUID.
         */
        static class Subscription implements Serializable {

            private static final long serialVersionUID = 2301420886263299199L;

            @JsonProperty
            private Long id;
            @JsonProperty
            private Long printerGroupId;
            @JsonProperty
            private Set<String> emails;

            @SuppressWarnings("CanBeFinal")
            @JsonProperty
            private Action action;

            /**
             * Builds the outgoing form of a domain subscription. printerGroupId is set only when
             * the domain object has a printer group; otherwise it stays null and toJson omits it.
             */
            static Subscription from(final NotificationSubscription notificationSubscription) {
                Subscription subscription = new Subscription();
                subscription.id = notificationSubscription.getId();
                if (notificationSubscription.getPrinterGroup() != null) {
                    subscription.printerGroupId = notificationSubscription.getPrinterGroup().getId();
                }
                subscription.emails = notificationSubscription.getEmails();
                subscription.action = null;//Action is non-null only for a change: Created, Updated or Removed.

                return subscription;
            }

            public Long getId() {
                return id;
            }

            public Long getPrinterGroupId() {
                return printerGroupId;
            }

            public Set<String> getEmails() {
                return emails;
            }

            public Action getAction() {
                return action;
            }

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(this)
                        .add("id", id)
                        .add("printerGroupId", printerGroupId)
                        .add("emails", emails)
                        .add("action", action)
                        .toString();
            }

            /**
             * Kinds of change that a Subscription read by fromJson can carry; the from factory
             * never sets one.
             */
            enum Action {
                Create, Update, Remove
            }
        }
    }
}
