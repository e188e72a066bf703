/*
 * Immutable value pairing a primary and a secondary card-ID sync option for a user source.
 * Equality, hash and string form all derive from both fields, so two settings holding the same
 * pair compare equal and hash alike.
 */
package biz.brarorex.pcng.service.userSync;

import java.util.Objects;

import javax.annotation.Nullable;

public final class UserSourceCardIdSettings {

    private final CardIdSyncOption primary;
    private final CardIdSyncOption secondary;

    public UserSourceCardIdSettings(CardIdSyncOption primary, CardIdSyncOption secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public CardIdSyncOption getPrimary() {
        return primary;
    }

    public CardIdSyncOption getSecondary() {
        return secondary;
    }

    @Override
    public String toString() {
        return "UserSourceCardIdSettings(primary=" + this.primary + ", secondary=" + this.secondary + ")";
    }

    @Override
    public int hashCode() {
        return Objects.hash(primary, secondary);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) falls through to false; Objects.equals
        // also lets either option be null.
        if (o instanceof UserSourceCardIdSettings) {
            final UserSourceCardIdSettings settings = (UserSourceCardIdSettings) o;
            if (Objects.equals(primary, settings.primary) &&
                    Objects.equals(secondary, settings.secondary)) return true;
        }
        return false;
    }
}
