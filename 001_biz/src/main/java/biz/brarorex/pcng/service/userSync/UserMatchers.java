/*
 * Finds an existing user that a directory user corresponds to, first by user name and then, for
 * source types that match by email, through an email-keyed map. A Matcher is built either from a
 * collection of users, which it indexes into name and email maps, or from two maps the caller has
 * already built. It then answers matchUser calls against those maps. For the collection form,
 * users added to the collection afterwards are not seen.
 */
package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.UserSourceType;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods to perform user naming identity matching against existing users
 */
public class UserMatchers {

    private static final Logger logger = LoggerFactory.getLogger(UserMatchers.class);

    public static Matcher from(final Collection<? extends BasicUserDetails> users) {
        return new Matcher(users);
    }

    /**
     * The maps are kept by reference, not copied, so later changes to them affect matching.
     */
    public static Matcher from(final Map<String, ? extends BasicUserDetails> usersInDbByName,
                               final Map<String, ? extends BasicUserDetails> usersInDbByEmail) {
        return new Matcher(usersInDbByName, usersInDbByEmail);
    }

    public static class Matcher {

        private final Map<String, ? extends BasicUserDetails> usersByName;
        private final Map<String, ? extends BasicUserDetails> usersByEmail;

        private Matcher (final Collection<? extends BasicUserDetails> users) {
            usersByName = usersByName(users);
            usersByEmail = usersByEmail(users);
        }

        private Matcher (final Map<String, ? extends BasicUserDetails> usersInDbByName,
                         final Map<String, ? extends BasicUserDetails> usersInDbByEmail) {
            this.usersByName = usersInDbByName;
            this.usersByEmail = usersInDbByEmail;
        }

        @Nullable
        public BasicUserDetails matchUser (final BasicUserDetailsFromDir user) {
            return matchUser(user, usersByName, usersByEmail);
        }

        private static Map<String, ? extends BasicUserDetails> usersByName (Collection<? extends BasicUserDetails> users) {
            return mapUsers(users, BasicUserDetails::getUserName);
        }

        private static Map<String, ? extends BasicUserDetails> usersByEmail (Collection<? extends BasicUserDetails> users) {
            return mapUsers(users, BasicUserDetails::getEmail);
        }

        /**
         * Keys each user by the given getter and drops users whose key is blank. On duplicate keys
         * the later user in iteration order wins, e.g. two users with email "a@x" leave only the
         * second in the email map.
         */
        private static Map<String, BasicUserDetails> mapUsers(final Collection<? extends BasicUserDetails> users,
                                                              final Function<BasicUserDetails, String> mapper) {
            return users.stream()
                    .map(user -> Maps.immutableEntry(mapper.apply(user), user))
                    .filter(entry -> StringUtils.isNotBlank(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> newVal));
        }

        /**
         * Name match takes priority. Email lookup runs only when no user has the same name, and a
         * null result means no match.
         */
        @Nullable
        private static BasicUserDetails matchUser (final BasicUserDetailsFromDir user,
                                                   final Map<String, ? extends BasicUserDetails> usersByName,
                                                   final Map<String, ? extends BasicUserDetails> usersByEmail) {
            // only source types that match by email use the email map
            final Map<String, ? extends BasicUserDetails> userToEmail =
                    user.getUserSourceType().matchesByEmail() ? usersByEmail : Collections.emptyMap();
            return matchUserByName(user, usersByName)
                    .orElseGet(() -> matchUserByEmail(user, userToEmail).orElse(null));
        }

        private static Optional<BasicUserDetails> matchUserByName (final BasicUserDetails user,
                                                                   final Map<String, ? extends BasicUserDetails> usersByName) {

            final String userName = user.getUserName();

            final Optional<BasicUserDetails> res = matchUserByName(userName, usersByName);
            // Logging happens only on a match, and formats both users with the toString helper
            // below.
            res.ifPresent(u ->
                    logger.debug("User '{}' matches existing user by name: {}", toString(user), toString(u)));
    
            return res;

        }

        private static Optional<BasicUserDetails> matchUserByName(final String userName,
                                           final Map<String, ? extends BasicUserDetails> usersByName) {

            // For maps built by mapUsers this is a plain HashMap lookup, so it is exact and
            // case-sensitive.
            return Optional.ofNullable(usersByName.get(userName));

        }

        private static Optional<BasicUserDetails> matchUserByEmail(final BasicUserDetails user,
                                            final Map<String, ? extends BasicUserDetails> usersByEmail) {

			final String userName = user.getUserName();

            Optional<BasicUserDetails> match = matchUserByEmail(userName, usersByEmail);

            match.ifPresent(u -> logger.debug("User '{}' matches existing by email: {}", toString(user), toString(u)));

            return match;

        }

        private static Optional<BasicUserDetails> matchUserByEmail(final String userName,
                                            final Map<String, ? extends BasicUserDetails> usersByEmail) {
            Optional<BasicUserDetails> match = Optional.empty();
            // containsKey guards the get, and ofNullable turns a key mapped to null into an empty
            // result.
            if (usersByEmail.containsKey(userName)) {
                match = Optional.ofNullable(usersByEmail.get(userName));
            }
            return match;
        }

        /**
         * Reports the primary source type, falls back to the secondary one, and shows "N/A" when
         * both are null.
         */
        private static String toString(BasicUserDetails user) {
            final UserSourceType userSourceType = Optional.ofNullable(user.getPrimaryUserSourceType())
                .orElseGet(user::getSecondaryUserSourceType);
            return "username: "+ user.getUserName() +
                    ", email: "+ user.getEmail() +
                    ", type: "+ MoreObjects.firstNonNull(userSourceType, "N/A");
        }

    }
}
