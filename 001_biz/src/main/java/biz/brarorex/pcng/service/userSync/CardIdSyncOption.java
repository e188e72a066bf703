/*
 * Holds how card IDs are obtained during a user sync: a SyncMethod, the name of a field to read
 * the ID from, and a length for generated IDs. Instances are mutable beans. Equality and hashing
 * cover all three values, so two options built separately with the same settings compare equal.
 */
package biz.brarorex.pcng.service.userSync;

import java.util.Objects;

import javax.annotation.Nullable;

public final class CardIdSyncOption {

    /**
     * Instance constant, so the no-argument constructor yields method NONE, no field name and a
     * generated length of 8.
     */
    private final int DEFAULT_AUTOGENERATE_CARD_LENGTH = 8;
    private SyncMethod syncMethod = SyncMethod.NONE;
    private String cardIdFieldName = null;
    private int generatedCardLength = DEFAULT_AUTOGENERATE_CARD_LENGTH;

    /**
     * Stores the arguments as given with no checks, so a null method or a zero or negative length
     * is kept.
     */
    public CardIdSyncOption (final SyncMethod syncMethod, final String cardIdFieldName, final int generatedCardLength) {
        this.syncMethod = syncMethod;
        this.cardIdFieldName = cardIdFieldName;
        this.generatedCardLength = generatedCardLength;
    }

    public CardIdSyncOption () {
    }

    public SyncMethod getSyncMethod () {
        return syncMethod;
    }

    public void setSyncMethod (SyncMethod syncMethod) {
        this.syncMethod = syncMethod;
    }

    public String getCardIdFieldName () {
        return cardIdFieldName;
    }

    public void setCardIdFieldName (final @Nullable String cardIdFieldName) {
        this.cardIdFieldName = cardIdFieldName;
    }

    public int getGeneratedCardLength () {
        return generatedCardLength;
    }

    public void setGeneratedCardLength (final int generatedCardLength) {
        this.generatedCardLength = generatedCardLength;
    }

    @Override
    public String toString () {
        return "CardIdSyncOption(syncMethod=" + syncMethod + ", cardIdFieldName=" + cardIdFieldName
                + ", generatedCardLength=" + generatedCardLength + ")";
    }

    @Override
    public int hashCode () {
        return Objects.hash(syncMethod, cardIdFieldName, generatedCardLength);
    }

    @Override
    public boolean equals (final @Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Pattern-matching instanceof also rejects null, so equals(null) reaches the final false.
        if (o instanceof CardIdSyncOption option) {
            return Objects.equals(syncMethod, option.syncMethod)
                    && Objects.equals(cardIdFieldName, option.cardIdFieldName)
                    && Objects.equals(generatedCardLength, option.generatedCardLength);
        }
        return false;
    }
}
