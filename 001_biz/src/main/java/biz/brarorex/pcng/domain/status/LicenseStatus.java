/*
 * Summarizes a license for status reporting: validity, days left until two expiry dates, used and
 * licensed counts per category, and enabled packs. The constructor turns each expiry date into a
 * day count against today in the system time zone. It also sets categories that carry no counts to
 * null, while site servers and packs are kept as given.
 */
package biz.brarorex.pcng.domain.status;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class LicenseStatus implements Status {

    public final Boolean valid;
    public final Long upgradeAssuranceRemainingDays;
    public final Long licenseRemainingDays;
    public final ObjectCountStatus users;
    public final ObjectCountStatus siteServers;
    public final ObjectCountStatus advancedClients;
    public final Map<String, ObjectCountStatus> devices;
    public final Set<String> packs;

    public LicenseStatus(
            final Boolean valid,
            final Date updatesExpiryDate,
            final Date licenseExpiryDate,
            final ObjectCountStatus users,
            final ObjectCountStatus siteServers,
            final ObjectCountStatus advancedClients,
            final Map<String, ObjectCountStatus> devices,
            final Set<String> packs
    ) {
        this.valid = valid;
        // Users are kept only when the licensed count is above zero; a null licensed count throws
        // on unboxing.
        this.users = users != null && users.licensed > 0 ? users : null;
        this.siteServers = siteServers;
        // Both dates become local dates in the system zone, so time of day is ignored: an expiry
        // yesterday gives -1, today gives 0, and a null date gives null.
        this.upgradeAssuranceRemainingDays =
                Optional.ofNullable(updatesExpiryDate)
                        .map(d -> d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
                        .map(expiryDate -> LocalDate.now().until(expiryDate, ChronoUnit.DAYS))
                        .orElse(null);
        this.licenseRemainingDays =
                Optional.ofNullable(licenseExpiryDate)
                        .map(d -> d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
                        .map(expiryDate -> LocalDate.now().until(expiryDate, ChronoUnit.DAYS))
                        .orElse(null);
        this.advancedClients = advancedClients != null && advancedClients.licensed > 0 ? advancedClients : null;
        this.devices = getFilteredDevices(devices);
        this.packs = packs;
    }

    /**
     * Keeps entries where licensed or used is non-zero, so {A: 0 used of 0, B: 2 used of 0} keeps
     * only B. The result is a new map, and null is returned for a null input or when no entry is
     * left.
     */
    private Map<String, ObjectCountStatus> getFilteredDevices(final Map<String, ObjectCountStatus> devices) {
        if (devices != null) {
            final Map<String, ObjectCountStatus> filteredDevices = devices.entrySet().stream()
                            .filter(e -> e.getValue().licensed != 0 || e.getValue().used != 0)
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            return !filteredDevices.isEmpty() ? filteredDevices : null;
        }
        return null;
    }

    public static class ObjectCountStatus implements Status {
        public final Integer used;
        public final Integer licensed;
        public final Integer remaining;

        public ObjectCountStatus(final Integer used, final Integer licensed) {
            this.used = used;
            this.licensed = licensed;
            // Remaining goes negative when more are used than licensed, so 12 used of 10 gives -2;
            // a null count throws on unboxing.
            this.remaining = licensed - used;
        }
    }

}
