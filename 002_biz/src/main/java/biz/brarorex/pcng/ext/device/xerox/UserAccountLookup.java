/*
 * Base for turning the user and account codes sent by a device into a LookupResult. Subclasses
 * implement doLookupOfUserAndAccount. Callers go through lookupUserAndAccount, which can store
 * non-login results in a shared map keyed by the (userId, accountId) pair. The class also offers a
 * splitter that yields candidate left/right pairs from one combined field, which subclasses can
 * try in order.
 */
package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract layer for converting inputs from
 * the Xerox device into a user and account id.
 *
 */
public abstract class UserAccountLookup {
    private static final Logger logger = LoggerFactory.getLogger(UserAccountLookup.class);
    private final long _deviceId;
    protected final UserManager _userManager;
    protected final ExtDeviceAPI extDeviceAPI;
    private final boolean _appLogAuthErrors;
    private final AuthenticationOptions _authOptions;
    /**
     * Null when caching is disabled; otherwise a synchronized map from (userId, accountId) to the
     * stored result, error results included.
     */
    private final Map<Pair<String, String>, LookupResult> _lookupCache;

    protected static final String FIELD_SPLIT_CHARS = "#*.";
    /**
     * Regex character class for the same three characters as FIELD_SPLIT_CHARS; the two must be
     * kept in step.
     */
    protected static final String FIELD_SPLIT_REGEX = "[#\\*\\.]";

    protected UserAccountLookup(long deviceId, UserManager userManager, ExtDeviceAPI extDevIntAPI, AuthenticationOptions authOptions, boolean enableCache, boolean appLogAuthErrors) {
        Preconditions.checkNotNull(userManager);
        Preconditions.checkNotNull(extDevIntAPI);
        Preconditions.checkNotNull(authOptions);
        _deviceId = deviceId;
        _userManager = userManager;
        extDeviceAPI = extDevIntAPI;
        _authOptions = authOptions;
        _appLogAuthErrors = appLogAuthErrors;
        if (enableCache) {
            _lookupCache = Collections.synchronizedMap(new HashMap<Pair<String, String>, LookupResult>());
        } else {
            _lookupCache = null;
        }
    }

    public final LookupResult lookupUserAndAccount(final String userId, final String accountId, final boolean forLogin) {
        // Login attempts always bypass the cache, so each login is checked against current state;
        // only non-login lookups reuse results.
        final boolean useCache =  _lookupCache != null && !forLogin;
        Pair<String, String> cacheKey = useCache? Pair.from(userId, accountId) : null;
        LookupResult r;

        if (useCache) {
            // The get and the later put are separate map calls, so concurrent misses for one key
            // may each run the lookup, and the last result stored is kept.
            r = _lookupCache.get(cacheKey);
            if (r != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Got cache hit: " + r);
                }
                return r;
            }
        }

        r = doLookupOfUserAndAccount(userId, accountId, forLogin);
        if (useCache) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cached result: " + r);
            }
            // Error results are stored too, so a repeated failing pair returns the same failure
            // without running the lookup again.
            _lookupCache.put(cacheKey, r);
        }

        return r;
    }

    /**
     * Performs the lookup
     *
     * @param userId
     * @param accountId
     * @param forLogin true if the lookup is for a login attempt.
     *   Note caching will never be used in this case.
     * @return a result
     */
    protected abstract LookupResult doLookupOfUserAndAccount(String userId, String accountId, boolean forLogin);

    /**
     * Immutable lookup outcome. An error result carries only a trimmed reason. A success result
     * carries a user name and a shared account id, which the lookups shown here leave null when
     * charging the personal account.
     */
    public static class LookupResult {
        final boolean success;
        final String lookupErrorReason;
        final String userName;
        final Long sharedAccountId;
        final boolean accountLookupFailedDefaultedToPersonal;

        private LookupResult(
                boolean success,
                String lookupErrorReason,
                String userName,
                Long sharedAccountId,
                boolean accountLookupFailedDefaultedToPersonal) {

            this.success = success;
            this.lookupErrorReason = lookupErrorReason;
            this.userName = userName;
            this.sharedAccountId = sharedAccountId;
            this.accountLookupFailedDefaultedToPersonal = accountLookupFailedDefaultedToPersonal;
        }

        public static LookupResult createErrorResult(String errorReason) {
            // trimToEmpty turns a null reason into an empty string, so lookupErrorReason is never
            // null on an error result.
            return new LookupResult(false, StringUtils.trimToEmpty(errorReason), null, null, false);
        }

        public static LookupResult createSuccessResult(
                String userName,
                Long sharedAccountId,
                boolean accountLookupFailedDefaultedToPersonal) {
            return new LookupResult(true, null, userName, sharedAccountId, accountLookupFailedDefaultedToPersonal);
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
        }
    }

    protected AuthenticationOptions getAuthOptions() {
        return _authOptions;
    }

    protected long getDeviceId() {
        return _deviceId;
    }

    protected boolean isAppLogAuthErrors() {
        return _appLogAuthErrors;
    }

    /**
     * Creates an iterable that splits a given input value into: left + split_char + right.
     * <p>
     * For each split character in turn ('#', '*', '.'), the value is split once at the last
     * occurrence of that character, unless it is not found or is the first character.
     *
     *  e.g. for a string "a.b.c"
     *   Character -> Result
     *       '#'   N/A (character not found)
     *       '*'   N/A (character not found)
     *       '.'   ("a.b", "c")
     **/
    protected static Iterable<Pair<String, String>> newFieldSplitter(final String val) {
        return newFieldSplitter(val, false);
    }

    /**
     * As {@link #newFieldSplitter(String)}, but if includeNoSplits is set the whole value
     * is finally returned with an empty right side.
     */
    protected static Iterable<Pair<String, String>> newFieldSplitter(final String val, final boolean includeNoSplits) {
        // Each iterator() call starts a fresh pass from the first split character, so the returned
        // Iterable can be looped over more than once.
        return new Iterable<Pair<String, String>>() {
            @Override
            public Iterator<Pair<String, String>> iterator() {
                return new Iterator<Pair<String, String>>() {
                    // _charIndex is the position in FIELD_SPLIT_CHARS to try next; _current holds
                    // a pair that has been computed but not yet returned by next().
                    private int _charIndex;
                    private Pair _current;

                    @Override
                    public boolean hasNext() {
                        // The pair is computed lazily and kept in _current, so repeated hasNext
                        // calls do not skip any split.
                        if (_current == null) {
                            moveNext();
                        }
                        return _current != null;
                    }

                    private void moveNext() {
                        // A null value yields no pairs at all, even when includeNoSplits is set.
                        if (val == null) {
                            return;
                        }

                        while (_charIndex < FIELD_SPLIT_CHARS.length()) {
                            char splitChar = FIELD_SPLIT_CHARS.charAt(_charIndex);
                            int index = val.lastIndexOf(splitChar);
                            // index > 0 skips a split character at position 0, so '#abc' gives no
                            // '#' split, while a trailing one gives an empty right side, as 'ab.'
                            // gives ('ab', '').
                            if (index > 0) {
                                /*
                                 * Return the 2 values split at the last index of this split character.
                                 */
                                _current = Pair.from(val.substring(0, index), val.substring(index + 1));
                                _charIndex++;
                                return;
                            }
                            _charIndex++;
                        }

                        // The whole-value pair comes once, after all three characters, and the
                        // extra increment stops it from repeating; for example, 'a#b' with
                        // includeNoSplits yields ('a','b') and then ('a#b','').
                        if (includeNoSplits && _charIndex == FIELD_SPLIT_CHARS.length()) {
                            _current = Pair.from(val, "");
                            _charIndex++;
                        }
                    }

                    @Override
                    public Pair<String, String> next() {
                        if (_current == null)
                            moveNext();
                        if (_current == null) {
                            throw new NoSuchElementException();
                        }
                        Pair r = _current;
                        _current = null;
                        return r;
                    }

                    @Override
                    public void remove() {
                    }
                };
            }
        };
    }
}
