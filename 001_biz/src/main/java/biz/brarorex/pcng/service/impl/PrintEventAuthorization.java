/*
 * Answers authorization questions for a user or a print event without running a real print job.
 * checkUserExists resolves a name first by username or email and then through the user directory.
 * authenticateUser tries password authentication and, when ID authentication is enabled, falls
 * back to card authentication. authorizeUser and authorizeEvent each build a fresh
 * PrintWorkflowState, run selected PrintEventOperationsManager steps against it, and return the
 * denied reason those steps leave on the state. The class is a Spring service marked
 * @Transactional, so public calls made through its proxy run inside a transaction.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserDetailsAndRightsAuthenticationResponse;
import biz.brarorex.pcng.service.UserDetailsAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Central location to provide generic authorization checks for print events.
 */
@Service
@Transactional
public class PrintEventAuthorization
{
    private static final Logger logger = LoggerFactory.getLogger(PrintEventAuthorization.class);

    private final PrintEventOperationsManager printEventOperationsManager;
    private final PrinterManager printerManager;
    private final ConfigManager configManager;
    private final UserManager userManager;
    private final AuthenticationManager authenticationManager;
    private final UserDirectoryFactory userDirectoryFactory;

    @Autowired
    public PrintEventAuthorization(
            final PrintEventOperationsManager printEventOperationsManager,
            final ConfigManager configManager,
            final UserManager userManager,
            final AuthenticationManager authenticationManager,
            final PrinterManager printerManager,
            final UserDirectoryFactory userDirectoryFactory)
    {
        this.printEventOperationsManager = printEventOperationsManager;
        this.configManager = configManager;
        this.userManager = userManager;
        this.authenticationManager = authenticationManager;
        this.printerManager = printerManager;
        this.userDirectoryFactory = userDirectoryFactory;
    }

    /**
     * Determine which checks we wish to perform when authorizing a print event.
     */
    public enum AuthorizeCheck
    {
        /**
         * Verify the user has enough credits relative to the price of the job.
         */
        CREDIT_CHECK,

        /**
         * Apply filters.
         */
        FILTERS,

        /**
         * Check configuration to see if payment account is enabled/disabled.
         */
        ACCOUNT_USE
    }

    /**
     * Success carries the resolved username and its access rights; an unknown name gives a failure
     * with a null error.
     */
    public UserDetailsAndRightsAuthenticationResponse checkUserExists(final String userName)
    {
        return resolveUser(userName)
                .map(details -> UserDetailsAndRightsAuthenticationResponse.success(details.getUserName(), authenticationManager.getUserRights(details.getUserName())))
                .orElseGet(() -> {
                    logger.debug("Deny request for unknown user: {}", userName);
                    return UserDetailsAndRightsAuthenticationResponse.fail(null);
                });
    }

    /**
     * Username-or-email resolution is tried first; the directory path runs only when it finds no
     * user.
     */
    private Optional<BasicUserDetails> resolveUser(final String userName)
    {
        return Optional.ofNullable(
                resolveUserByUsernameOrEmail(userName)
                        .orElseGet(() -> resolveUserInUserDir(userName).orElse(null))
        );
    }

    /**
     * When the directory knows the name, its external user name is resolved. If the directory
     * returns null or that resolution comes back empty, the name is looked up directly as a
     * username.
     */
    private Optional<BasicUserDetails> resolveUserInUserDir(final String userName)
    {
        logger.debug("Checking user directory for '{}'...", userName);
        final BasicUserDetails userDetails = Optional.ofNullable(userDirectoryFactory.getInstance().getUserDetails(userName))
                .flatMap(u -> authenticationManager.resolveExternalUser(u.getExternalUserName()))
                // else resolve user even though they are not in directory
                .orElseGet(() -> resolveByUsername(userName).orElse(null));
        return Optional.ofNullable(userDetails);
    }

    private Optional<BasicUserDetails> resolveUserByUsernameOrEmail(final String userName)
    {
        logger.debug("Checking if '{}' is a user or email address...", userName);
        // resolveUser turns the input into the name that getUser looks up; a null user gives an
        // empty Optional.
        User user = userManager.getUser(authenticationManager.resolveUser(userName));
        return Optional.ofNullable(user).map(User::toUserDetails);
    }

    private Optional<BasicUserDetails> resolveByUsername(final String userName)
    {
        logger.debug("Checking if '{}' is a username...", userName);
        User user = userManager.getUser(userName);
        return Optional.ofNullable(user).map(User::toUserDetails);
    }

    /**
     * Password authentication comes first; card authentication is tried only when that fails and
     * ID authentication is enabled.
     */
    public UserDetailsAndRightsAuthenticationResponse authenticateUser(final String username, final String password)
    {
        final UserDetailsAuthenticationResponse response = authenticationManager.authenticateUserWithDetails(username, password);
        // A valid response without user details is not accepted here and falls through to the ID
        // check.
        if (response.isValid() && response.getUserDetails().isPresent()) {
            // If valid, return success for the user
            AccessRightList userRights = authenticationManager.getUserRights(response.getUserName());
            return UserDetailsAndRightsAuthenticationResponse.success(response.getUserDetails().get(), userRights);
        }

        if (isUsingIdAuthentication()) {
            // Read on each call, so a config change takes effect at the next login attempt.
            final boolean requirePin = configManager.getBoolean("client.config.auth.require-pin");
            logger.debug("Fall-back to ID authentication: {}", username);
            final AuthenticationManager.CardAuthenticationResponse cardAuthenticationResponse = authenticationManager.authenticateUserWithCard(username, password, requirePin, "");
            if (cardAuthenticationResponse.isSuccess()) {
                User user = userManager.getUser(cardAuthenticationResponse.getUsername());
                AccessRightList userRights = authenticationManager.getUserRights(cardAuthenticationResponse.getUsername());
                // Card success with no matching local user still fails, with a null error.
                return Optional.ofNullable(user)
                        .map(u -> UserDetailsAndRightsAuthenticationResponse.success(u.toUserDetails(), userRights))
                        .orElseGet(() -> UserDetailsAndRightsAuthenticationResponse.fail(null));
            }
        }

        // When card authentication was tried and failed, the error returned is still the one from
        // password authentication.
        return UserDetailsAndRightsAuthenticationResponse.fail(response.getError());
    }

    boolean isUsingIdAuthentication()
    {
        return configManager.getBoolean("client.config.auth.by-id-number");
    }

    /**
     * Builds a minimal event holding only the current time and the user name, so the account-use
     * check has nothing else to go on. The result is whatever denied reason that check leaves on
     * the new state.
     */
    public PrintDeniedReasonEnum authorizeUser(final String userName)
    {
        logger.debug("Checking authorization for user: {}", userName);
        final PrintWorkflowState state = new PrintWorkflowState();
        final PrintEvent printEvent = new PrintEvent();
        printEvent.setEventTime(new Date());
        printEvent.setAssociatedUser(userName);
        printEventOperationsManager.checkIfAccountCanBeUsed(state, printEvent);
        return state.getDeniedReason();
    }

    /**
     * <p>Evaluate a print event against various filter and pricing factors
     * to gauge if a print event should be denied or allowed.</p>
     *
     * @param printEvent The print event
     * @param checks     The checks that should be performed against the print event.
     * @return A response verifying whether the print event is allowed or not.
     */
    public PrintDeniedReasonEnum authorizeEvent(final PrintEvent printEvent, final Set<AuthorizeCheck> checks)
    {
        logger.debug("Checking authorization for print event: {}", printEvent);

        // A blank printer or server name throws IllegalArgumentException before any state is
        // created.
        Preconditions.checkArgument(StringUtils.isNotBlank(printEvent.getPrinterName()) && StringUtils.isNotBlank(printEvent.getServerName()), "Print event data must have a printer name");

        final PrintWorkflowState state = new PrintWorkflowState();

        // Without ACCOUNT_USE the account is not checked, and a denial can only come from the
        // later steps.
        if (checks.contains(AuthorizeCheck.ACCOUNT_USE)) {
            printEventOperationsManager.checkIfAccountCanBeUsed(state, printEvent);
        }

        // Stops at the first denial so no cost or filter work runs for a rejected account.
        if (state.hasPrintingBeenDeniedOrCancelled()) {
            return state.getDeniedReason();
        }

        // An unknown server/printer pair yields null, and the event is then allowed without
        // costing or filters.
        final Printer printer = state.fetchPrinter(printEvent, printerManager);

        // If there is no printer, we have no filters and costs to apply so just return.
        if (printer == null) {
            logger.debug("Printer '{}/{}' does not exist skip authorization checks", printEvent.getServerName(), printEvent.getPrinterName());
            return PrintDeniedReasonEnum.ALLOWED;
        }

        // Order matters: user information and account links are set before the cost is calculated,
        // and conversion filters then run on the costed event.
        printEventOperationsManager.normalizeUserInformation(state, printEvent);
        printEventOperationsManager.setupDefaultAccountAssociations(state, printEvent);
        printEventOperationsManager.normalizeColorInfoAndCalculateJobCost(state, printEvent, null);
        printEventOperationsManager.applyConversionFilters(state, printEvent);

        // Run a credit check if necessary
        if (checks.contains(AuthorizeCheck.CREDIT_CHECK)) {
            // Cost adjustments run only with CREDIT_CHECK, since only the credit check uses the
            // adjusted cost.
            printEventOperationsManager.applyCostAdjustments(state, printEvent);
            printEventOperationsManager.applyCostAdjustmentsExternal(state, printEvent, null);
        } else {
            // Without a credit check the cost is reported as zero
            printEvent.setCost(0.0);
        }

        // Run filters if necessary
        if (checks.contains(AuthorizeCheck.FILTERS)) {
            // Filters run after costing, so any cost-related filtering can read the cost set
            // above. With checks = {FILTERS} the cost is 0.0 and no account sync happens.
            printEventOperationsManager.applyNonCostRelatedFilters(state, printEvent);
            printEventOperationsManager.applyExternalAccountFiltersIfRequired(state, printEvent);
        }

        if (checks.contains(AuthorizeCheck.CREDIT_CHECK)) {
            // Runs after the filters, so the credit check sees the cost left after adjustments and
            // any filter changes.
            printEventOperationsManager.syncAccountAndCheckAvailableCreditIfRequired(state, printEvent);
        }

        // When no step records a denial, this is the state's default reason.
        return state.getDeniedReason();
    }
}
