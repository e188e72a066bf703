package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.User;

import com.papercut.server.lang.service.CreateInternalUserResponse;

/**
 * Interface used to manage Internal Users.
 */
public interface InternalUserManager {

    /**
     * Generates a new CardID number which is unique to other Internal Users
     * @return CardID number for new internal user
     */
    String generateUniqueCardIDNumber();

    /**
     * Generate a new internal user name
     * @return internal user name
     */
    String generateNewInternalUserName();

    /**
     * Generates a new Card PIN
     * @return Card PIN for new internal user
     */
    String generateCardPIN();

    /**
     * Create a new Internal User
     * @return the response describing the created Internal User
     */
    CreateInternalUserResponse createInternalUser(String userName, String displayName, String password, String emailAddress, String department, String cardNumberOrSwipe, boolean cardIDNumber);

    /**
     * @return the minimum password length for a new internal user
     */
    int getMinPasswordLengthForUserCreation();

    /**
     * @return the minimum password length for the given existing user
     */
    int getMinPasswordLengthForExistingUser(User user);
}
