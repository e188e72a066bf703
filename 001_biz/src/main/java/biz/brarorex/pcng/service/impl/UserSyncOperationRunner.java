package biz.brarorex.pcng.service.impl;

import static biz.brarorex.pcng.service.impl.UserSyncOperationsImpl.reportSyncStatus;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserUpdateTemplate;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.userSync.UserMatchers;
import biz.brarorex.pcng.util.NumberUtils;
import biz.brarorex.pcng.util.StopWatch;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one user sync pass. Each directory user is matched against the DB snapshot and is then
 * either created or updated, with counts of added, errored and updated users returned.
 */
public class UserSyncOperationRunner {
    private static final Logger logger = LoggerFactory.getLogger(UserSyncOperationRunner.class);
    private final UserManager userManager;

    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;

    UserSyncOperationRunner(
            final ConfigManager configManager,
            final UserManager userManager,
            final ApplicationLogManager applicationLogManager) {

        this.userManager = userManager;
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
    }

    /**
     * Directory users are processed in list order, so when two of them compete for the same card,
     * email or alias, the earlier one keeps it.
     */
    UserSyncResult invoke(
            final List<BasicUserDetailsFromDir> usersInDir,
            final List<BasicUserDetailsFromDB> usersInDb,
            @Nullable final TaskStatus taskStatus,
            final boolean updateUserDetails,
            final StopWatch stopWatch) {

        final boolean reinstateDeletedUsers = this.configManager.getBoolean("user-source.reinstate-deleted-users");
        final boolean isSecondaryUserNameEnabled = this.configManager.getBoolean("secondary-user-name.enabled");

        final UserSyncContext ctx = new UserSyncContext(usersInDb, isSecondaryUserNameEnabled, this.userManager.getUserToEmailsMap(), taskStatus);

        int numberAdded = 0;
        int numberErrored = 0;
        int numberUpdated = 0;

        final List<Long> newUserIds = new ArrayList<>();
        // Matching uses both the name index, which includes aliases, and the email index.
        final UserMatchers.Matcher matcher = UserMatchers.from(ctx.usersInDbByName, ctx.usersInDbByEmail);

        for (final BasicUserDetailsFromDir dirUser : usersInDir) {

            final String dirUserName = dirUser.getUserName();

            try {
                // look up the matching user in the DB
                BasicUserDetails existingUser = matcher.matchUser(dirUser);
                // A reinstated user is treated as an existing, non-internal DB user. It then goes
                // through the update path instead of creating a second account with the same name.
                if (existingUser == null && reinstateDeletedUsers && this.userManager.undeleteUser(dirUserName)) {
                    existingUser = new BasicUserDetailsFromDB(dirUserName, false);
                }

                if (existingUser == null) {
                    logger.debug("Creating user with ext username: {}", dirUserName);
                    try {
                        final long id = syncCreate(ctx, dirUser);
                        newUserIds.add(id);
                        ++numberAdded;
                        // Progress is split and reported once every 1000 creations, at 1000, 2000
                        // and so on.
                        if (numberAdded % 1000 == 0) {
                            stopWatch.split("Added: " + numberAdded);
                            reportSyncStatus(taskStatus, "UserSyncOperations.create-user-progress", String.valueOf(numberAdded));
                        }
                    } catch (Exception e) {
                        logger.error("Error trying to create user: {}", dirUserName, e);
                        // Errors 0 to 5, the first six, are reported one by one. The seventh adds
                        // a single "more errors" message, and later errors are only logged and
                        // counted.
                        if (numberErrored <= 5) {
                            reportSyncStatus(taskStatus, "UserSyncOperations.error-saving-user", dirUserName, e.getMessage());
                        } else if (numberErrored == 6) {
                            reportSyncStatus(taskStatus, "UserSyncOperations.error-saving-user-more");
                        }
                        ++numberErrored;
                    }
                } else {
                    if (syncUpdate(ctx, updateUserDetails, dirUser, existingUser)) {
                        ++numberUpdated;
                        // Updates that convert an internal user do not trigger progress reports.
                        if (!isInternalUser(existingUser) && (numberUpdated % 1000 == 0)) {
                            stopWatch.split("Updated: " + numberUpdated);
                            reportSyncStatus(taskStatus, "UserSyncOperations.update-user-progress", String.valueOf(numberUpdated));
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to add/update new user: {}", dirUserName, e);
            }
        }

        return new UserSyncResult(numberAdded, numberErrored, numberUpdated, newUserIds);
    }

    /**
     * Creates a new user.
     *
     * @param userSyncContext The UserSyncContext.
     * @param dirUser The new user with all details set from the external AAA
     * @return ID of the new user
     */
    private long syncCreate(
            final UserSyncContext userSyncContext,
            final BasicUserDetails dirUser) {

        // Cleans dirUser in place before it is saved. Duplicate emails, aliases and card numbers
        // are blanked or removed, and invalid home folders and PINs are cleared, so the created
        // user cannot collide with an existing one.
        updateDirectoryUserData(
                userSyncContext.taskStatus,
                dirUser,
                userSyncContext.usersInDbByName,
                userSyncContext.usersInDbByCard,
                userSyncContext.existingEmails,
                userSyncContext.isSecondaryUserNameEnabled);

        // Group membership and initial credit are not set here.
        final long id = this.userManager.createNewUserWithoutGroupsOrInitialCredit(dirUser);
        // Must run after the user is created, so the indexes only include users that were actually
        // saved.
        userSyncContext.created(dirUser);
        return id;
    }

    /**
     * Updates an existing user.
     *
     * @param userSyncContext The UserSyncContext.
     * @param updateUserDetails Whether to update user fields, or just state (internal/external).
     * @param dirUser User from directory, the source of fresh data
     * @param existingUser Existing user in the DB to update
     * @return true if the user was updated, so that the users-updated counter can be incremented
     */
    private boolean syncUpdate(
            final UserSyncContext userSyncContext,
            final boolean updateUserDetails,
            final BasicUserDetailsFromDir dirUser,
            final BasicUserDetails existingUser) {

        final boolean isSecondaryUserNameEnabled = userSyncContext.isSecondaryUserNameEnabled;
        final Set<String> existingEmails = userSyncContext.existingEmails;

        final TaskStatus taskStatus = userSyncContext.taskStatus;
        final UserUpdateTemplate tmpl = new UserUpdateTemplate();
        boolean updated = updateCardNumbers(dirUser, existingUser, updateUserDetails, taskStatus, userSyncContext.usersInDbByCard, existingEmails, tmpl);
        final String userPin = dirUser.getUserPin();
        // The PIN is checked again here because existing users do not go through
        // updateDirectoryUserData. An invalid PIN is reported and skipped rather than stored, and
        // an unchanged PIN is not rewritten.
        if (StringUtils.isNotBlank(userPin) && checkUserPin(userPin, dirUser, taskStatus) && !isCardPinMatch(existingUser, userPin)) {
            tmpl.setCardPIN(userPin);
            updated = true;
        }

        if (updateUserDetails) {
            if (StringUtils.isNotBlank(dirUser.getFullName()) && !StringUtils.equals(dirUser.getFullName(), existingUser.getFullName())) {
                tmpl.setFullName(dirUser.getFullName());
                updated = true;
            }

            // Don't remove and replace the email if it hasn't changed
            if (StringUtils.isNotBlank(dirUser.getEmail()) && !StringUtils.equals(dirUser.getEmail(), existingUser.getEmail())) {
                if (isEmailUnique(dirUser, existingEmails, dirUser.getEmail(), taskStatus)) {
                    tmpl.setEmail(dirUser.getEmail());
                    updated = true;
                    // Keeps the shared email set in step: the old address is released for later
                    // users and the new one is reserved, so a later directory user with the same
                    // address fails the uniqueness check.
                    existingEmails.remove(existingUser.getEmail());
                    existingEmails.add(dirUser.getEmail());
                }
            }

            if (shouldUpdateOtherEmails(dirUser.getOtherEmails(), existingUser.getOtherEmails())) {
                final List<String> uniqueEmails = new ArrayList<>();
                // The user's own current other emails are taken out of the set first, so keeping
                // one of them does not count as a duplicate of itself. The user's primary email
                // stays in the set, so it cannot also be accepted as an other email.
                existingUser.getOtherEmails().forEach(existingEmails::remove);

                dirUser.getOtherEmails().stream().filter(email -> isEmailUnique(dirUser, existingEmails, email, taskStatus))
                        .forEachOrdered(email -> {
                            uniqueEmails.add(email);
                            existingEmails.add(email);
                        });

                if (!uniqueEmails.isEmpty()) {
                    updated = true;
                    tmpl.setOtherEmails(uniqueEmails);
                }
            }

            if (isSecondaryUserNameEnabled && StringUtils.isNotBlank(dirUser.getSecondaryUserName()) &&
                    !StringUtils.equals(dirUser.getSecondaryUserName(), existingUser.getSecondaryUserName())) {
                // A clash with any user in the DB blocks the alias change. In that case the
                // template clears the secondary username instead.
                if (userManager.getUser(dirUser.getSecondaryUserName()) == null) {
                    if (userSyncContext.updateSecondaryUserName(existingUser, dirUser)) {
                        tmpl.setSecondaryUserName(dirUser.getSecondaryUserName());
                        updated = true;
                    }
                } else {
                    // Secondary username can't be updated because one is clashing
                    applicationLogManager.logInfo(getClass(), "UserSyncOperations.alias-not-updated-due-to-conflict",
                            new String[]{dirUser.getUserName(), dirUser.getSecondaryUserName()});
                    tmpl.setSecondaryUserName("");
                }
            }

            if (StringUtils.isNotBlank(dirUser.getOffice()) && !StringUtils.equals(dirUser.getOffice(), existingUser.getOffice())) {
                tmpl.setOffice(dirUser.getOffice());
                updated = true;
            }

            if (StringUtils.isNotBlank(dirUser.getDepartment()) && !StringUtils.equals(dirUser.getDepartment(), existingUser.getDepartment())) {
                tmpl.setDepartment(dirUser.getDepartment());
                updated = true;
            }

            // Invalid home folders normalise to null and are skipped by the blank check, so an
            // invalid value never overwrites a stored one.
            final String homeDirectory = UserUtils.normaliseUserHomeDirectory(dirUser.getHomeDirectory());
            if (StringUtils.isNotBlank(homeDirectory) && !StringUtils.equals(homeDirectory, existingUser.getHomeDirectory())) {
                tmpl.setHomeDirectory(homeDirectory);
                updated = true;
            }

            // Only turns printing restrictions on. A directory user without the flag never lifts
            // an existing restriction.
            if (dirUser.isDisabledPrinting() && !existingUser.isDisabledPrinting()) {
                tmpl.setDisablePrintingUntil(DisableUntilPeriodEnum.INDEFINITELY);
                updated = true;
            }

            if (isInternalUser(existingUser)) {
                logger.debug("Converting user '{}' from internal to normal user.", dirUser.getUserName());
                tmpl.setInternal(Boolean.FALSE);
                updated = true;
            }

            if (updateExternalUserNames(dirUser, existingUser, tmpl)) {
                updated = true;
            }

            // Source types are always copied into the template, but they only force a write when
            // one of them differs from the stored value.
            tmpl.setPrimaryUserSourceType(dirUser.getPrimaryUserSourceType());
            tmpl.setSecondaryUserSourceType(dirUser.getSecondaryUserSourceType());

            if (existingUser.getPrimaryUserSourceType() != dirUser.getPrimaryUserSourceType() ||
                    existingUser.getSecondaryUserSourceType() != dirUser.getSecondaryUserSourceType()) {
                updated = true;
            }

            if (updated) {
                // Only bother updating if something changed
                logger.debug("Update user details for user '{}': {}", existingUser.getUserName(), tmpl);
                this.userManager.updateSettingsTxn(existingUser.getUserName(), "[system]", tmpl);
            }
        } else {
            // The remaining angles are card/PIN changes and an existing internal user whose directory user isn't.
            // In the latter case, we need to set the 'internal' property to false and update the user.
            if (isInternalUser(existingUser)) {
                logger.debug("Converting user '{}' from internal to normal user.", dirUser.getUserName());
                tmpl.setInternal(Boolean.FALSE);
                updated = true;
            }
            if (updated) {
                this.userManager.updateSettingsTxn(existingUser.getUserName(), "[system]", tmpl);
            }
        }
        // Other user details are not copied over from the directory in this case

        return updated;
    }

    private boolean updateExternalUserNames(final BasicUserDetailsFromDir dirUser, final BasicUserDetails existingUser, final UserUpdateTemplate tmpl) {

        boolean updated = false;
        final String externalUserName = dirUser.getExternalUserName();
        if (!StringUtils.equals(existingUser.getExternalUserName(), externalUserName)) {
            logger.debug("Updating external user names between DB and user source: {} => {}",
                    existingUser.getExternalUserName(), externalUserName);
            updated = true;
        }

        final String secondaryExternalUserName = dirUser.getSecondaryExternalUserName();
        if (!StringUtils.equals(existingUser.getSecondaryExternalUserName(), secondaryExternalUserName)) {
            logger.debug("Updating secondary external user names between DB and user source: {} => {}",
                    existingUser.getSecondaryExternalUserName(), secondaryExternalUserName);
            updated = true;
        }

        // Both external names are always written to the template, changed or not. They only reach
        // the DB when some other change, or a change here, marks the user as updated.
        tmpl.setExternalUserName(externalUserName);
        tmpl.setSecondaryExternalUserName(secondaryExternalUserName);

        return updated;
    }

    private boolean isInternalUser(final BasicUserDetails existingUser) {
        // Only entries loaded from the DB can be internal. Users added during this pass and
        // reinstated users always count as not internal.
        return existingUser instanceof BasicUserDetailsFromDB && ((BasicUserDetailsFromDB)existingUser).isInternal();
    }

    private boolean updateCardNumbers(
            final BasicUserDetails dirUser,
            final BasicUserDetails existingUser,
            final boolean updateUserDetails,
            @Nullable final TaskStatus taskStatus,
            final Map<String, BasicUserDetails> existingCards,
            final Set<String> existingEmails,
            final UserUpdateTemplate tmpl) {

        boolean updated = false;

        if (dirUser.getCardLength() > 0) {  // Generate primary card number
            if (StringUtils.isBlank(existingUser.getCardNumber())) {
                final String cardNo = generateUniqueCardNumber(existingCards, dirUser.getCardLength());
                if (cardNo != null) {
                    tmpl.setCardNumber(cardNo);
                    // Reserves the generated number right away, so no later user in this pass can
                    // be given the same number. The existing card is never replaced: a number is
                    // generated only when the stored one is blank.
                    existingCards.put(cardNo, dirUser);
                    updated = true;
                    String email = existingUser.getEmail();
                    updateUserCardId(updateUserDetails, taskStatus, existingEmails, dirUser, existingUser, cardNo, email);
                }
            }
        } else if (hasPrimaryCardNo(dirUser) && !StringUtils.equals(dirUser.getCardNumber(), existingUser.getCardNumber())) {  // Update primary card number with the value sent from the user source
            final boolean valid = checkCard(dirUser, existingCards, true, taskStatus, false);
            if (valid) {
                // The old card number is released before the new one is registered, so other users
                // can claim it later in this pass. checkCard has already blanked the directory
                // value if the new number is a duplicate or too short.
                existingCards.remove(existingUser.getCardNumber());
                existingCards.put(dirUser.getCardNumber(), dirUser);
                tmpl.setCardNumber(dirUser.getCardNumber());
                updated = true;
            }
        }

        if (dirUser.getCardLength2() > 0) { // Generate secondary card number
            if (StringUtils.isBlank(existingUser.getCardNumber2())) {
                final String cardNo = generateUniqueCardNumber(existingCards, dirUser.getCardLength2());
                if (cardNo != null) {
                    tmpl.setCardNumber2(cardNo);
                    existingCards.put(cardNo, dirUser);
                    updated = true;
                    String email = existingUser.getEmail();
                    updateUserCardId(updateUserDetails, taskStatus, existingEmails, dirUser, existingUser, cardNo, email);
                }
            }
        } else if (hasSecondaryCardNo(dirUser) && !StringUtils.equals(dirUser.getCardNumber2(), existingUser.getCardNumber2())) { // Update secondary card number with the value sent from the user source
            final boolean valid = checkCard(dirUser, existingCards, false, taskStatus, false);
            if (valid) {
                existingCards.remove(existingUser.getCardNumber2());
                existingCards.put(dirUser.getCardNumber2(), dirUser);
                tmpl.setCardNumber2(dirUser.getCardNumber2());
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Check all details in the directory user to ensure they're all valid.
     * @param taskStatus Task status
     * @param dirUser The user from the directory
     * @param existingUserMap Map of existing users by username
     * @param existingCards Map of existing users by card number
     * @param existingEmails Set of existing email addresses
     * @param isSecondaryUserNameEnabled Whether the secondary username ('alias') option is enabled
     */
    private void updateDirectoryUserData(
            @Nullable final TaskStatus taskStatus,
            final BasicUserDetails dirUser,
            final Map<String, BasicUserDetails> existingUserMap,
            final Map<String, BasicUserDetails> existingCards,
            final Set<String> existingEmails,
            final Boolean isSecondaryUserNameEnabled) {

        // ------------------------------------- Integrity check on the card numbers ------------------------------------
        preSyncCardNumbers(taskStatus, existingCards, dirUser);

        // ------------------------------------- Integrity check on the secondary usernames/aliases ----------------------------
        final boolean blankSecondaryUsername = isSecondaryUserNameEnabled && StringUtils.isNotBlank(dirUser.getSecondaryUserName()) &&
                existingUserMap.containsKey(dirUser.getSecondaryUserName());

        // ------------------------------------- Integrity check on the emails ----------------------------
        if (StringUtils.isNotBlank(dirUser.getEmail())) {
            if (!isEmailUnique(dirUser, existingEmails, dirUser.getEmail(), taskStatus)) {
                dirUser.setEmail("");
            }
        }

        // Iterates over a copy because removeOtherEmail changes the list that would otherwise be
        // streamed.
        final List<String> other2 = new ArrayList<>(dirUser.getOtherEmails());
        other2.stream().filter(email -> !isEmailUnique(dirUser, existingEmails, email, taskStatus)).forEachOrdered(dirUser::removeOtherEmail);

        // ------------------------------------- Integrity check on the secondary usernames -----------------------------------------------------------
        if (blankSecondaryUsername) {
            logger.debug(
                    "User with this username: {} is already in the database, so their secondary username will not be updated.",
                    dirUser.getSecondaryUserName());
            dirUser.setSecondaryUserName("");
        }

        // ------------------------------------- Integrity check on the home directory ---------------------------------------
        final String homeDirectory = dirUser.getHomeDirectory();
        if (StringUtils.isNotBlank(homeDirectory) && UserUtils.normaliseUserHomeDirectory(homeDirectory) == null) {
            logger.warn("The home folder attribute for user {} is invalid: {}", dirUser.getUserName(), homeDirectory);
            dirUser.setHomeDirectory("");
        }

        // ------------------------------------- Integrity check on the card PIN ---------------------------------------
        // Validate any PIN exists on the user id
        final String userPin = dirUser.getUserPin();
        if (StringUtils.isNotBlank(userPin) && !checkUserPin(userPin, dirUser, taskStatus)) {
            dirUser.setUserPin(null);
        }

    }

    private void preSyncCardNumbers(@Nullable final TaskStatus taskStatus, final Map<String, BasicUserDetails> existingCards, final BasicUserDetails dirUser) {
        // ------------------------------------- Integrity check on the primary card numbers -----------------------------------------------------------
        if (dirUser.getCardLength() > 0) {
            // For new users a configured card length means a number is always generated, and the
            // address on dirUser is sent a notification. If generation fails the card is left
            // blank and an error is logged.
            final String cardNo = generateUniqueCardNumber(existingCards, dirUser.getCardLength());
            if (cardNo != null) {
                dirUser.setCardNumber(cardNo);
                this.userManager.sendCardIDUpdateEmailNotification(dirUser.getEmail(), cardNo);
            } else {
                logger.error("Primary card/ID number could not be auto generated for this user: {}", dirUser.getUserName());
                dirUser.setCardNumber("");
            }
        } else {
            // Validates the supplied number. Duplicates and numbers that are too short are blanked
            // on dirUser.
            checkCard(dirUser, existingCards, true, taskStatus, true);
        }

        // ------------------------------------- Integrity check on the secondary card numbers -----------------------------------------------------------
        if (dirUser.getCardLength2() > 0) {
            final String cardNo = generateUniqueCardNumber(existingCards, dirUser.getCardLength2());
            if (cardNo != null) {
                dirUser.setCardNumber2(cardNo);
                this.userManager.sendCardIDUpdateEmailNotification(dirUser.getEmail(), cardNo);
            } else {
                dirUser.setCardNumber2("");
                logger.error("Secondary card/ID number could not be auto generated for this user: {}", dirUser.getUserName());
            }
        } else {
            checkCard(dirUser, existingCards, false, taskStatus, true);
        }
    }

    private void updateUserCardId(
            final boolean updateUserDetails,
            @Nullable final TaskStatus taskStatus,
            final Set<String> existingEmails,
            final BasicUserDetails dirUser,
            final BasicUserDetails existingUser,
            final String cardNo, String email) {

        if (updateUserDetails) {

            // The notification goes to the incoming address when it is new and unique, and
            // otherwise to the stored address. No notification is sent when details are not being
            // updated.
            if (StringUtils.isNotBlank(dirUser.getEmail()) && !StringUtils.equals(dirUser.getEmail(), existingUser.getEmail())) {
                if (isEmailUnique(dirUser, existingEmails, dirUser.getEmail(), taskStatus)) {
                    email = dirUser.getEmail();
                }
            }

            this.userManager.sendCardIDUpdateEmailNotification(email, cardNo);
        }
    }

    private static boolean isCardPinMatch(final BasicUserDetails user, final String pin) {
        return User.isCardPinMatch(pin, user.getUserPin());
    }

    private boolean checkUserPin(
            String userPin,
            BasicUserDetails dirUser,
            @Nullable TaskStatus taskStatus) {

        // Validate any PIN exists on the user id
        CardPinValidity validity = ExtDeviceUtils.checkPinValidity(userPin);
        // Each invalid PIN is reported to the task status, the log and the application log before
        // the PIN is rejected.
        if (!validity.isValid()) {
            logger.warn("{}{} is invalid.", "The card/ID PIN for user: ", dirUser.getUserName());

            reportSyncStatus(taskStatus, "UserSyncOperations.user-pin-not-valid", dirUser.getUserName());
            this.applicationLogManager.logWarn(this.getClass(), "UserSyncOperations.user-pin-not-valid",
                    new String[]{dirUser.getUserName()});
            return false;
        }

        return true;
    }

    /**
     * Generate a unique card number. Returns null if it's not possible to get a unique
     * number easily in 20 attempts.
     * @param existingCards Map of already existing cards
     * @param length The length of the card number
     * @return the generated card number, or null if no unique number was found.
     */
    @Nullable
    private String generateUniqueCardNumber(final Map<String, BasicUserDetails> existingCards, final int length) {
        String cardNumber = null;

        // Prevent race condition allowing the same card number to be generated
        synchronized (this) {
            // Tries up to 20 random numbers of the given length and returns null if every one is
            // already in the map. Short lengths fill up fast; for example, length 1 allows only 10
            // values.
            for (int i = 0; i < 20; ++i) {
                cardNumber = NumberUtils.generateRandomNumberString(length);
                if (!existingCards.containsKey(cardNumber)) {
                    break;
                }
                cardNumber = null;
            }

            return cardNumber;
        }
    }

    /**
     * Check to see if the card number is valid, so it can be key added to the card numbers map.
     * If the card is invalid, the associated card number in the dirUser is set to blank.
     * @param dirUser The BasicUserDetails object
     * @param existingCards The map of existing card numbers
     * @param primary Primary or secondary card number
     * @param taskStatus The task status map. To report the errors back (if there are any).
     * @param newUser Whether the user is new or not. Used to tailor the error messages.
     * @return true indicates success. False indicates that there was something wrong with the card number.
     */
    private boolean checkCard(
            BasicUserDetails dirUser,
            final Map<String, BasicUserDetails> existingCards,
            boolean primary,
            @Nullable TaskStatus taskStatus,
            boolean newUser) {

        boolean valid = true;
        final String cardNo = (primary ? dirUser.getCardNumber() : dirUser.getCardNumber2());
        boolean hasCard = (primary ? hasPrimaryCardNo(dirUser) : hasSecondaryCardNo(dirUser));

        // A card already held by the same username is not a duplicate. This lets an unchanged card
        // pass on a re-sync.
        if (hasCard && existingCards.containsKey(cardNo)) {
            if (!existingCards.get(cardNo).getUserName().equals(dirUser.getUserName())) {
                // duplicate found, so the card number is blanked below
                logNonUniqueCardWarning(taskStatus, dirUser, newUser, cardNo);
                valid = false;
            }
        }

        // It doesn't make sense to have card numbers that are less than a certain length.
        if (hasCard && cardNo.length() < this.configManager.getInteger("user.card-id-min-length")) {

            logger.warn("{}{} is too short. It must have at least {} characters, so the card number will not be updated.",
                    "The card/id number (" + cardNo + ") for user: ", dirUser.getUserName(), this.configManager.getInteger("user.card-id-min-length"));
            reportSyncStatus(taskStatus, "UserSyncOperations.card-id-num-short", dirUser.getUserName(),
                    String.valueOf(this.configManager.getInteger("user.card-id-min-length")));
            this.applicationLogManager.logWarn(this.getClass(), "UserSyncOperations.card-id-num-short-app-log",
                    new String[]{dirUser.getUserName(), cardNo, String.valueOf(this.configManager.getInteger("user.card-id-min-length"))});
            valid = false;
        }

        // Blanking the field on the passed-in user is part of the contract. Callers rely on it
        // when they go on to create the user from dirUser.
        if (!valid) {
            if (primary) {
                dirUser.setCardNumber("");
            } else {
                dirUser.setCardNumber2("");
            }
        }

        return valid;
    }

    /**
     * Check to see if the user can technically be allowed the same email address. Proxy for whether this is a unique email address.
     * Requires the taskStatus that is needed by the UI (by reportSyncStatus() later) to dole out errors.
     *
     * @param dirUser the directory user that is needed to get the username
     * @param existingEmails the pre-built up Set of emails to disallow
     * @param email the email address to test for uniquness
     * @param taskStatus the task status map. To report the errors back (if there are any).
     * @return true if it's blank or not already in use. False if it fails duplicate testing.
     */
    private boolean isEmailUnique(BasicUserDetails dirUser, Set<String> existingEmails, String email, @Nullable TaskStatus taskStatus) {

        // Blank addresses always count as unique. Otherwise this is an exact string match against
        // the set, and a failure is reported to the task status, the log and the application log.
        final boolean unique = !(StringUtils.isNotBlank(email) && existingEmails.contains(email));
        if (!unique) {
            logger.warn("User: {} does not have a unique email address ({}), so the email address will not be updated.",
                    dirUser.getUserName(), email);
            reportSyncStatus(taskStatus, "UserSyncOperations.email-not-unique", dirUser.getUserName(), email);
            this.applicationLogManager.logWarn(this.getClass(), "UserSyncOperations.email-not-unique-app-log",
                    new String[]{dirUser.getUserName(), email});
        }
        return unique;
    }

    /**
     * Check whether the other email fields need to be updated.
     *
     * We should update other emails if:
     * 1) the user source has less emails than the number on the user account; or
     * 2) the user source has an email that is not on the user account.
     *
     * @param dirUserEmails Emails from the user source
     * @param existingUserEmails Existing emails on the user account
     * @return whether or not to update the other emails field
     */
    private boolean shouldUpdateOtherEmails(List<String> dirUserEmails, List<String> existingUserEmails) {

        // Example: stored [a,b,c] and source [a,b] gives true, because the source has fewer.
        // Stored [a,b] and source [a,c] gives true, because c is new. Stored [a,b] and source
        // [b,a] gives false, because order is ignored.
        if (existingUserEmails.size() > dirUserEmails.size()) {
            return true;
        }

        // if the existing emails doesn't contain all of the new emails, then we should update other emails
        final List<String> newOtherEmails = new ArrayList<>(dirUserEmails);
        newOtherEmails.removeAll(existingUserEmails);
        return !newOtherEmails.isEmpty();
    }

    private void logNonUniqueCardWarning(@Nullable TaskStatus taskStatus, BasicUserDetails dirUser, boolean newUser, String cardNo) {
        logger.warn("{}{} does not have a unique card/id number ({}), so the card number will not be updated.",
                newUser ? "New user: " : "Existing user: ", dirUser.getUserName(), cardNo);
        reportSyncStatus(taskStatus, "UserSyncOperations.user-card-not-unique", dirUser.getUserName(), cardNo);
        this.applicationLogManager.logWarn(this.getClass(), "UserSyncOperations.user-card-not-unique-app-log",
                new String[]{dirUser.getUserName(), cardNo});
    }

    private static boolean hasPrimaryCardNo(BasicUserDetails user) {
        return isCardNumberValid(user.getCardNumber());
    }

    private static boolean hasSecondaryCardNo(BasicUserDetails user) {
        return isCardNumberValid(user.getCardNumber2());
    }

    private static boolean isCardNumberValid(String cardNumber) {
        // A single "-" counts as no card number, the same as blank.
        return StringUtils.isNotBlank(cardNumber) && !cardNumber.equals("-");
    }

    /**
     * Snapshot of the DB users built once per pass. Every create and update in the pass writes
     * back into these maps and the email set, so checks on later directory users see card numbers,
     * emails and aliases claimed earlier in the same run.
     */
    private static class UserSyncContext {
        private final TaskStatus taskStatus;
        private final Map<String, BasicUserDetails> usersInDbByName;
        private final Map<String, BasicUserDetails> usersInDbByCard;
        private final Map<String, BasicUserDetails> usersInDbByEmail;
        private final Set<String> existingEmails;
        private final boolean isSecondaryUserNameEnabled;

        private UserSyncContext(
                final List<BasicUserDetailsFromDB> usersInDb,
                final boolean isSecondaryUserNameEnabled,
                final Map<String, Collection<String>> user2OtherEmails,
                @Nullable final TaskStatus taskStatus) {

            this.taskStatus = taskStatus;
            this.isSecondaryUserNameEnabled = isSecondaryUserNameEnabled;

            usersInDbByName = new HashMap<>(usersInDb.size());
            usersInDbByCard = new HashMap<>(usersInDb.size());
            usersInDbByEmail = new HashMap<>(usersInDb.size());
            existingEmails = new HashSet<>(usersInDb.size());

            for (final BasicUserDetailsFromDB existingUser : usersInDb) {

                // One map holds both usernames and secondary usernames as keys, so one lookup
                // finds a user by either name and also detects a clash between a new alias and any
                // existing name. If two users share a key, the one loaded later wins.
                usersInDbByName.put(existingUser.getUserName(), existingUser);

                if (StringUtils.isNotBlank(existingUser.getEmail())) {
                    usersInDbByEmail.put(existingUser.getEmail(), existingUser);
                }

                if (isSecondaryUserNameEnabled && StringUtils.isNotBlank(existingUser.getSecondaryUserName())) {
                    usersInDbByName.put(existingUser.getSecondaryUserName(), existingUser);
                }

                if (hasPrimaryCardNo(existingUser)) {
                    usersInDbByCard.put(existingUser.getCardNumber(), existingUser);
                }

                if (hasSecondaryCardNo(existingUser)) {
                    usersInDbByCard.put(existingUser.getCardNumber2(), existingUser);
                }

                // primary email
                if (StringUtils.isNotBlank(existingUser.getEmail())) {
                    existingEmails.add(existingUser.getEmail());
                }

                // Other emails come from a separate map and are copied onto the DB user object
                // here. Later code reads them back through existingUser.getOtherEmails().
                final Collection<String> otherEmails = user2OtherEmails.get(existingUser.getUserName());
                if (otherEmails != null) {
                    for (String email : otherEmails) {
                        existingUser.addOtherEmail(email);
                        existingEmails.add(email);
                    }
                }
            }

        }

        /**
         * Keeps our dataset up-to-date with any newly created user.
         * @param dirUser The new user
         */
        void created(final BasicUserDetails dirUser) {
            usersInDbByName.put(dirUser.getUserName(), dirUser);
            usersInDbByEmail.put(dirUser.getEmail(), dirUser);

            if (isSecondaryUserNameEnabled && StringUtils.isNotBlank(dirUser.getSecondaryUserName())) {
                logger.debug("Adding secondary username to the user map. Username: {}", dirUser.getSecondaryUserName());
                usersInDbByName.put(dirUser.getSecondaryUserName(), dirUser);
            }

            usersInDbByCard.put(dirUser.getCardNumber(), dirUser);
            usersInDbByCard.put(dirUser.getCardNumber2(), dirUser);

            existingEmails.add(dirUser.getEmail());
            existingEmails.addAll(dirUser.getOtherEmails());
        }

        /**
         * Update our dataset if the existing user updates themselves
         *
         * @param dirUser The new user
         * @param existingUser The user prior to the secondary user name change
         * @return True if the user name is updated in our data set
         */
        boolean updateSecondaryUserName(final BasicUserDetails existingUser, final BasicUserDetails dirUser) {

            // Only succeeds when no user in the snapshot already uses the new alias. On success
            // the new key points at the directory user and the old alias key is dropped, so the
            // old alias is free for later users in the same pass.
            if (!usersInDbByName.containsKey(dirUser.getSecondaryUserName())) {
                // Entry for the user has changed to make way for the new secondary username
                usersInDbByName.put(dirUser.getSecondaryUserName(), dirUser);
                usersInDbByName.remove(existingUser.getSecondaryUserName());
                return true;
            }

            return false;
        }
    }
}
