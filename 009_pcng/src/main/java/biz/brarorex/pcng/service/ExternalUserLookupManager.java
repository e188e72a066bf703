package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.User;

public interface ExternalUserLookupManager
{

    /**
     * Tells whether lookup by card through an external source is switched on.
     */
    boolean isExternalUserLookupEnabled();

    /**
     * Use an external user source to lookup a user based on the supplied card number.
     *
     * @param cardNumber the card number to look up
     * @return the user
     */
    User lookupUserByExternalCardNumber(String cardNumber);

}
