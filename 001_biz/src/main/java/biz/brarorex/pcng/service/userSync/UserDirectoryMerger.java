/*
 * Combines the user lists read from a primary and a secondary directory into one list sorted by
 * UserUtils' comparator. Secondary users are first adjusted according to "user-source.2" settings,
 * which clear card numbers or set card lengths. They are then matched against the primary users: a
 * matched primary user has its blank fields filled from the secondary user, and an unmatched
 * secondary user is added as is. User objects from both input lists are changed in place and
 * reused in the result.
 */
package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Represents the domain logic to merge users from two directories.
 */
@Service
public class UserDirectoryMerger {

    private static final Logger logger = LoggerFactory.getLogger(UserDirectoryMerger.class);

    private final ConfigManager configManager;

    @Autowired
    public UserDirectoryMerger (final ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Neither list may be null, since both sizes are logged before any work. The returned list is
     * new, but the user objects in it are the callers'.
     */
    public List<BasicUserDetailsFromDir> merge (final List<BasicUserDetailsFromDir> primaryUsers,
                                                final List<BasicUserDetailsFromDir> secondaryUsers) {
        logger.debug("Merge {} users from primary directory with {} in secondary directory", primaryUsers.size(), secondaryUsers.size());

        final List<BasicUserDetailsFromDir> users = updateSecondaryUserDetails(primaryUsers, secondaryUsers);
        users.sort(UserUtils.buildBasicDetailsUserNameComparator());

        return users;

    }

    private List<BasicUserDetailsFromDir> updateSecondaryUserDetails (final List<BasicUserDetailsFromDir> primaryUsers,
                                                                      final List<BasicUserDetailsFromDir> secondaryUsers) {
        // Both flags default to false when the keys are absent.
        final boolean updateCardNumber = this.configManager.getBoolean("user-source.2.update-user-details-card-id",
                false);
        final boolean autoGenerateCardIdOnSync = this.configManager.getBoolean("user-source.2" +
                        ".auto-generate-user-details-card-id",
                false);
        // With card updates off, every secondary card number is cleared before merging. As a
        // result, mergeUser can never copy a secondary card number onto a primary user, and
        // unmatched secondary users enter the result without one.
        if (!updateCardNumber) {
            for (final BasicUserDetails user : secondaryUsers) {
                //NOSONAR this is no user input here
                user.setCardNumber(null);
            }
        }
        if (autoGenerateCardIdOnSync) {
            // Applied to every secondary user, whether or not it later matches. A matched primary
            // user only takes this length if its own card length is negative.
            int cardLength = this.configManager.getInteger("user-source.2.auto-generate-card-id-length");
            for (final BasicUserDetails user : secondaryUsers) {
                //NOSONAR this is no user input here
                user.setCardLength(cardLength);
            }
        }

        final String updateSecondaryCardIdMethod = this.configManager.getString("user-source.2.user-second-card-id" +
                "-sync-method");
        // Compared case-insensitively, so "autogenerate" also selects it. Any other method leaves
        // the second card length untouched.
        if (updateSecondaryCardIdMethod.equalsIgnoreCase("AUTOGENERATE")) {
            int cardLength = this.configManager.getInteger("user-source.2.auto-generate-second-card-id-length");
            for (final BasicUserDetails user : secondaryUsers) {
                //NOSONAR this is no user input here
                user.setCardLength2(cardLength);
            }
        }

        return mergeUsers(primaryUsers, secondaryUsers);
    }

    private List<BasicUserDetailsFromDir> mergeUsers (final List<BasicUserDetailsFromDir> primaryUsers,
                                                      final List<BasicUserDetailsFromDir> secondaryUsers) {

        // Starts from a copy of the primary list, so primary users keep their order until the
        // final sort and unmatched secondary users are appended after them.
        final List<BasicUserDetailsFromDir> users = new ArrayList<>(primaryUsers);
        if (!secondaryUsers.isEmpty()) {
            // merge users
            final UserMatchers.Matcher matcher = UserMatchers.from(primaryUsers);
            for (final BasicUserDetailsFromDir secondaryUser : secondaryUsers) {
                final BasicUserDetails user = matcher.matchUser(secondaryUser);
                if (user == null) {
                    users.add(secondaryUser);
                } else {
                    mergeUser(user, secondaryUser);
                }
            }
        }

        return users;
    }

    /**
     * Primary values win. A field is copied only when the primary's value is blank (null, empty or
     * whitespace), or, for card lengths, when it is negative.
     */
    private static void mergeUser (final BasicUserDetails primaryUser, final BasicUserDetails secondaryUser) {
        // fill in details missing on the primary user from the secondary user
        if (StringUtils.isBlank(primaryUser.getCardNumber())) {
            primaryUser.setCardNumber(secondaryUser.getCardNumber());
        }
        if (StringUtils.isBlank(primaryUser.getCardNumber2())) {
            primaryUser.setCardNumber2(secondaryUser.getCardNumber2());
        }
        if (StringUtils.isBlank(primaryUser.getSecondaryUserName())) {
            primaryUser.setSecondaryUserName(secondaryUser.getSecondaryUserName());
        }
        if (StringUtils.isBlank(primaryUser.getDepartment())) {
            primaryUser.setDepartment(secondaryUser.getDepartment());
        }
        if (StringUtils.isBlank(primaryUser.getEmail())) {
            primaryUser.setEmail(secondaryUser.getEmail());
        }
        if (StringUtils.isBlank(primaryUser.getExternalUserName())) {
            primaryUser.setExternalUserName(secondaryUser.getExternalUserName());
        }
        if (StringUtils.isBlank(primaryUser.getFullName())) {
            primaryUser.setFullName(secondaryUser.getFullName());
        }
        if (StringUtils.isBlank(primaryUser.getNotes())) {
            primaryUser.setNotes(secondaryUser.getNotes());
        }
        if (StringUtils.isBlank(primaryUser.getOffice())) {
            primaryUser.setOffice(secondaryUser.getOffice());
        }
        if (primaryUser.getCardLength() < 0) {
            primaryUser.setCardLength(secondaryUser.getCardLength());
        }
        if (primaryUser.getCardLength2() < 0) {
            primaryUser.setCardLength2(secondaryUser.getCardLength2());
        }
        if (StringUtils.isBlank(primaryUser.getHomeDirectory())) {
            primaryUser.setHomeDirectory(secondaryUser.getHomeDirectory());
        }
        if (StringUtils.isBlank(primaryUser.getUserPin())) {
            primaryUser.setUserPin(secondaryUser.getUserPin());
		}
        // Acts as a logical OR: printing ends up disabled if either directory disables it.
        if (!primaryUser.isDisabledPrinting()) {
            primaryUser.setDisabledPrinting(secondaryUser.isDisabledPrinting());
        }
        // Unlike the fields above, this is always overwritten, even with null.
        primaryUser.setSecondaryUserSourceType(secondaryUser.getSecondaryUserSourceType());
    }

}
