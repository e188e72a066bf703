package biz.brarorex.pcng.domain;

/**
 * Strategy for normalizing the user supplied string so that the String can be used directly within System.
 */
interface UserNameNormalizationStrategy {

    /**
     * Normalize the String so that it can be used directly within System (case sensitive as passed in)
     */
    default String normalizeUserName(final String userName) {
        // Returns the input unchanged, including its case. A null input is returned as null.
        return userName;
    }
}
