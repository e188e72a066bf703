package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.TopUpCard;
import biz.brarorex.pcng.domain.TopUpCardFilter;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Service contract for top-up cards: lookup, paged search, use, expiry, deletion and bulk import.
 * Lookups by card number or by ID return null when nothing matches; they do not throw.
 */
public interface TopUpCardManager {
    /**
     * Finds a top-up card with the specified card number or null.
     */
    public TopUpCard getTopUpCard( final String cardNumber );
    
    
    /**
     * Finds a top-up card with the specified card ID or null.
     */
    public TopUpCard getTopUpCardByID( final long id );
    
    /**
     * Delete the specified top-up card
     */
    public void deleteTopUpCard( final TopUpCard card );
    
    /**
     * Gets a list of the batch-IDs associated with the stored top-up cards.
     */
    public List<String> getBatchIDs();
    
    /**
     * Finds all top-up cards matching the specified filter with optional sorting 
     * and paging.
     *
     * @param filter the filter to use.
     * @param start The offset into the complete collection of objects.
     * @param limit The number of objects to return.
     * @param sortBy The attribute to sort by.
     * @param ascending Whether to sort in ascending order or not.
     *
     * @return a list of all top-up cards matching the specified filter, sorted 
     *         by the parameters or empty if none were found.
     */
    public List<TopUpCard> findTopUpCards( final TopUpCardFilter filter, 
                                           final int start, 
                                           final int limit, 
                                           final String sortBy, 
                                           final boolean ascending );
    
    /**
     * Counts all the top-up cards matching the specified filter.
     *
     * @param filter the filter to use.
     *
     * @return a total count of the top-up cards matching the specified filter.
     */
    public int countTopUpCards( final TopUpCardFilter filter );
    
    /**
     * Uses a top-up card.
     *
     * @param cardNumber The top-up card number.
     * @param userName The name of the user using the card.
     *
     * @return The result of using the card.
     */
    public CardUseReponseEnum useTopUpCard( final String cardNumber, final String userName );
    
    /**
     * Deletes the top-up cards that belong to the specified batch.
     */
    public void deleteBatch( final String batchId );
    
    /**
     * Deletes all expired top-up cards from the database.
     */
    public void deleteAllExpiredCards();
    
    /**
     * Deletes all used cards from the database
     */
    public void deleteAllUsedCards();
    
    /**
     * Expires all the cards for the specified batch.
     */
    public void expireBatch( final String batchId );
    
    /**
     * Expires the card with the specified card number.
     */
    public void expireCard( final String cardNumber );
    
    /**
     * Import a definition file, which contains the attributes for top-up 
     * cards to be imported.
     * @param inputStream The input stream for the file.
     * @return An ImportReponse object.
     */
    ImportReponse importCardDefinitionFile( final InputStream inputStream );
    
    /**
     * This object holds a result of a import, specifying if the import was
     * successful, or if any errors occurred please see the message property 
     * for the cause of the errors. 
     */
    public static class ImportReponse {
        
        /**
         * Both fields stay mutable, so a response can be changed after it is built. A failed
         * import reports its cause through the message.
         */
        private boolean _success;
        private String _message;
        
        public ImportReponse( final boolean success, final String message ) {
            _success = success;
            _message = message;
        }
        
        public String getMessage() {
            return _message;
        }
        
        public void setMessage( final String message ) {
            _message = message;
        }
        
        public boolean isSuccess() {
            return _success;
        }
        
        public void setSuccess( final boolean success ) {
            _success = success;
        }
    }

    /**
     * Built on the commons-lang Enum, so each constant is a single instance registered under its
     * name. Compare constants with == and resolve codes with getEnum.
     */
    public static class CardUseReponseEnum extends org.apache.commons.lang.enums.Enum {

        /**
         * Each constant's name is also its response code. Renaming a constant changes the code
         * that getEnum accepts.
         */
        public static final CardUseReponseEnum SUCCESS = new CardUseReponseEnum( "SUCCESS" );
        public static final CardUseReponseEnum UNKNOWN_USER =           new CardUseReponseEnum( "UNKNOWN_USER" );
        public static final CardUseReponseEnum INVALID_CARD_NUMBER =    new CardUseReponseEnum( "INVALID_CARD_NUMBER" );
        public static final CardUseReponseEnum CARD_IS_USED =           new CardUseReponseEnum( "CARD_IS_USED" );
        public static final CardUseReponseEnum CARD_HAS_EXPIRED =       new CardUseReponseEnum( "CARD_HAS_EXPIRED" );
        
        /**
         * Protected, so only this class and its subclasses can create codes. Each call registers
         * one more instance under this class.
         */
        protected CardUseReponseEnum( final String responseCode ) {
            super( responseCode );
        }
        
        /**
         * Returns null when no constant has the given code, so callers must handle an unknown
         * code.
         */
        public static CardUseReponseEnum getEnum( String responseCode ) {
            return (CardUseReponseEnum) getEnum( CardUseReponseEnum.class, responseCode );
        }
        
        /**
         * The unchecked cast holds because only instances of this class are registered under
         * CardUseReponseEnum.class.
         */
        @SuppressWarnings("unchecked")
        public static List<CardUseReponseEnum> getEnumList() {
            return (List<CardUseReponseEnum>) getEnumList( CardUseReponseEnum.class );
        }
        
        @SuppressWarnings("unchecked")
        public static Iterator<CardUseReponseEnum> iterator() {
            return (Iterator<CardUseReponseEnum>) iterator( CardUseReponseEnum.class );
        }
    }
}
