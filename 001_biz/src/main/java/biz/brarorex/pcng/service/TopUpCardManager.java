package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.TopUpCardFilter;
import biz.brarorex.pcng.domain.card.TopUpCard;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The Top Up Card manager handles interaction with the database  for getting, saving and deleting Top Up Cards, Batches and Batch Parent and their use
 */

public interface TopUpCardManager
{
    /**
     * This gets a top up card based on the card number
     *
     * @param cardNumber The card number to retrieve
     * @return {@link TopUpCard}
     */
    @Nullable
    TopUpCard getTopUpCard(String cardNumber);

    /**
     * This gets a top up card based on the card id
     *
     * @param cardId The id of the card to be retreived
     * @return TopUpCard
     */
    @Nullable
    TopUpCard getTopUpCardByID(long cardId);

    /**
     * Removes a specific top up card from the database
     *
     * @param topUpCard The top up card to deleted from the persitent store
     */
    void deleteTopUpCard(TopUpCard topUpCard);

    /**
     * Returns the list of batch IDs that exist in the system
     *
     * @return A <code>List</code> of strings representing the batch ID's in the database
     */
    List<String> getBatchIDs();

    /**
     * Obtains a filtered list of top-up cards.
     *
     * @param filter
     *            the filter to apply.
     * @param firstResult
     *            The index number of the first result to be retrieved.
     * @param maxResult
     *            The maximum number of entries to return.
     * @return the list of top-up cards filtered by the filter parameter.
     */
    List<TopUpCard> findTopUpCards(final @Nullable TopUpCardFilter filter,
            final int firstResult, final int maxResult,
            final @Nullable String sortBy, final boolean ascending);

    /**
     * Count the number of top-up cards matching the filter.
     *
     * @param filter
     *            the filter to apply.
     * @return The number of top-up cards matching the <code>filter</code>
     */
    int countTopUpCards(final @Nullable TopUpCardFilter filter);

    /**
     * Uses the top up card based on the code and assigned it to the user
     *
     * @param userName   The user that the top up card needs to be assigned to
     * @param cardNumber The cardcode to be used
     * @return {@link CardUseReponseEnum}, either SUCCESS, more reasons why it will not be successfully top-done
     */
    CardUseReponseEnum useTopUpCard(String userName, String cardNumber);

    /**
     * Given a batch id, this method will mark every card in that batch as expired.
     *
     * @param batchId The batch id to exire all cards
     */
    void expireBatch(String batchId);

    /**
     * Given a batch id, this method will delete every top up card associated with that batch.
     *
     * @param batchId The batch id to delete all cards
     */
    void deleteBatch(String batchId);

    /**
     * Always forces the card to be expired
     *
     * @param cardCode The card code to expire
     */
    void expireCard(String cardCode);

    /**
     * Delete all of the expired cards currently within the system
     */
    void deleteAllExpiredCards();

    /**
     * Delete all of the used cards currently within the system
     */
    void deleteAllUsedCards();

    /**
     * A class for encapsulating the response of an import operation
     */
    public static class ImportResponse
    {

        /**
         * Not final, because setMessage may replace it after construction.
         */
        private String _message;
        /**
         * Not final either. A response can be flipped between success and failure after it is
         * created, so holders of the same instance see the change.
         */
        private boolean _success;

        /**
         * Argument order is success first, then message. Swapping them at a call site still
         * compiles only when the types line up, and here they do not.
         */
        public ImportResponse(boolean success, String message)
        {
            // Calls Object's constructor explicitly. The compiler would insert the same call if
            // this line were removed.
            super();
            _success = success;
            // The message is stored as given and may be null; nothing here checks it.
            _message = message;
        }

        /**
         * @return the message
         */
        public String getMessage()
        {
            return _message;
        }

        /**
         * @param message the message to set
         */
        public void setMessage(String message)
        {
            _message = message;
        }

        /**
         * @return the success
         */
        public boolean isSuccess()
        {
            return _success;
        }

        /**
         * @param success the success to set
         */
        public void setSuccess(boolean success)
        {
            _success = success;
        }

    }

    /**
     * Enum class for card usage response.
     */
    public static class CardUseReponseEnum extends org.apache.commons.lang.enums.Enum
    {
        /**
         * Each constant registers its name with commons-lang Enum when the class initializes.
         * getEnum looks values up by these strings, and getEnumList and iterator return them in
         * this declaration order.
         */
        public static final CardUseReponseEnum SUCCESS = new CardUseReponseEnum("SUCCESS");
        public static final CardUseReponseEnum UNKNOWN_USER = new CardUseReponseEnum("UNKNOWN_USER");
        public static final CardUseReponseEnum INVALID_CARD_NUMBER = new CardUseReponseEnum("INVALID_CARD_NUMBER");
        public static final CardUseReponseEnum CARD_IS_USED = new CardUseReponseEnum("CARD_IS_USED");
        public static final CardUseReponseEnum CARD_HAS_EXPIRED = new CardUseReponseEnum("CARD_HAS_EXPIRED");

        /**
         * Fixes the serialized form. commons-lang Enum resolves a deserialized value back to the
         * registered constant by its name.
         */
        private static final long serialVersionUID = 3015704640546426047L;

        /**
         * @param responseCode the response code
         */
        CardUseReponseEnum(String responseCode)
        {
            // commons-lang Enum rejects an empty name and a name already registered for this class
            // with IllegalArgumentException. Each constant needs a unique, non-empty code.
            // Package-private access keeps new values inside this package.
            super(responseCode);
        }

        /**
         * @param responseCode
         * @return CardUseReponseEnum
         */
        public static CardUseReponseEnum getEnum(String responseCode)
        {
            // Returns null when no constant has the given code, so callers must handle unknown
            // codes. The cast holds because only this class registers values under
            // CardUseReponseEnum.class.
            return (CardUseReponseEnum) getEnum(CardUseReponseEnum.class, responseCode);
        }

        /**
         * @return {@link List} <{@link CardUseReponseEnum}>
         */
        public static List<CardUseReponseEnum> getEnumList()
        {
            // The list comes from commons-lang and is unmodifiable. It is ordered as the constants
            // are declared above.
            return getEnumList(CardUseReponseEnum.class);
        }

        /**
         * @return {@link Iterator} <{@link CardUseReponseEnum}>
         */
        public static Iterator<CardUseReponseEnum> iterator()
        {
            // Iterates the same unmodifiable list as getEnumList, so remove() is not supported.
            return iterator(CardUseReponseEnum.class);
        }
    }

    /**
     * Imports a file that has a list of card definitions
     *
     * @param inputStream the tab separated file
     * @return the response to the import operation
     */
    public ImportResponse importCardDefinitionFile(InputStream inputStream);
}
