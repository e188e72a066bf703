/*
 * Internal user-search endpoints that return id, username, full name and email addresses as JSON.
 * The name search builds a LIKE filter from the term and caps the count. Each hit's emails are the
 * resolved primary address plus the others, with nulls and duplicates removed, primary first and
 * the rest sorted. The email search is an exact lookup of a single user and returns a list holding
 * zero or one entry.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserDetails;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserSearchController {

    private static final Logger logger = LoggerFactory.getLogger(UserSearchController.class);
    public static final String PATH = "/internal/users";
    public static final String EMAIL_SEARCH_PATH = "/internal/users/by-email";

    static final String SEARCH_TERM_PARAM = "search-term";
    static final String RESULTS_PARAM = "results";

    private final UserManager userManager;
    private final ConfigManager configManager;

    @Autowired
    public UserSearchController(final UserManager userManager, final ConfigManager configManager) {
        this.userManager = userManager;
        this.configManager = configManager;
    }

    /**
     * A representation of the user details returned by the user search REST API.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static class UserDetailsResult {

        final String id;
        final String username;
        final String fullName;
        final List<String> emails;

        UserDetailsResult(final String id, final String username, final String fullName, final List<String> emails) {
            this.id = id;
            this.username = username;
            this.fullName = fullName;
            this.emails = emails;
        }
    }

    @GetMapping(path = PATH,
            produces = "application/json")
    public List<UserDetailsResult> userSearch(@RequestParam(name = SEARCH_TERM_PARAM) final String searchTerm,
                                              @RequestParam(name = RESULTS_PARAM, required = false, defaultValue = "100") final
                                              Integer results) {
        logger.debug("User search with searchTerm: {}, results: {}", searchTerm, results);
        final UserListFilter filter = new UserListFilter();
        // Escapes LIKE wildcards in the term before wrapping it in "%", so the match is a plain
        // "contains". For example, "a_b" becomes "%a\_b%", where the underscore matches only
        // itself.
        filter.setLikeName("%" + UserListFilter.escapeLikeWildcards(searchTerm) + "%");
        // Starts at offset 0 and returns at most `results` rows, 100 by default. Unlike the
        // shared-account search, no upper cap is applied to the requested count.
        return userManager.getUserDetailsList(filter, 0, results, null, false)
                .stream().map(this::createResult).collect(Collectors.toList());
    }

    /**
     * The lookup and the read of the user's details run inside one transaction.
     */
    @Transactional
    @GetMapping(path = EMAIL_SEARCH_PATH,
            produces = "application/json")
    public List<UserDetailsResult> userSearchByEmail(@RequestParam(name = SEARCH_TERM_PARAM) final String searchTerm,
                                              @RequestParam(name = RESULTS_PARAM, required = false, defaultValue = "100") final
                                              Integer results) {
        logger.debug("Email search with searchTerm: {}, results: {}", searchTerm, results);
        // An exact lookup by address that yields one user or none, so the `results` parameter has
        // no effect on this endpoint.
        final User tempUser = userManager.getUserByEmail(searchTerm);
        final List<UserDetailsResult> finalUserList = new ArrayList<>();
        if(tempUser != null) {
            List<String> emails = new ArrayList<>();
            // Unlike createResult, this list keeps the stored primary email first and the others
            // in their given order, without removing nulls or duplicates.
            emails.add(tempUser.getEmail());
            emails.addAll(tempUser.toUserDetails().getOtherEmails());
            finalUserList.add(new UserDetailsResult(Long.toString(tempUser.getId()),
                tempUser.getUserName(), tempUser.getFullName(), emails));
        }
        return finalUserList;
    }

    /**
     * Resolves the primary email the same way the user-details endpoint does. It then removes
     * nulls and duplicates and orders the addresses with primaryEmailFirst.
     */
    private UserDetailsResult createResult(final UserDetails user) {
        final String primaryEmail = NotificationUtils.getUserEmailAddress(configManager, user);
        final List<String> emails =
                Stream.concat(Stream.of(primaryEmail), user.getOtherEmails().stream())
                        .filter(Objects::nonNull)
                        .distinct()
                        .sorted(primaryEmailFirst(primaryEmail))
                        .collect(Collectors.toList());
        return new UserDetailsResult(String.valueOf(user.getId()),
                user.getUserName(), user.getFullName(), emails);
    }

    /**
     * Puts the primary address before every other and sorts the rest in natural string order. For
     * example, primary "b@x" with others "c@x" and "a@x" gives b@x, a@x, c@x. A null primary was
     * filtered out before sorting, so the list is then in plain order.
     */
    private static Comparator<String> primaryEmailFirst(final String primaryEmail) {
        return (email1, email2) -> email1.equals(primaryEmail)
                ? -1 : email2.equals(primaryEmail) ? 1 : email1.compareTo(email2);
    }

}
