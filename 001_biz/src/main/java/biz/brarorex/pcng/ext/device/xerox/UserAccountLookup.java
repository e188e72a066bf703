/*
 * Base for per-device lookups that turn a device's user ID and account ID into a user name and an
 * optional shared account. lookupUserAndAccount is the public entry point. For non-login calls it
 * consults an optional per-instance cache; otherwise it defers to the subclass's
 * doLookupOfUserAndAccount and stores only successful results. LookupResult carries the outcome
 * back, and the static field splitter helps subclasses break a combined value apart at the
 * characters in FIELD_SPLIT_CHARS.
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
 * Subclasses get the device ID, the auth options and the app-log flag through the protected
 * getters, and the user manager and device API as protected fields.
 */
public abstract class UserAccountLookup {

    private static final Logger logger = LoggerFactory
            .getLogger(UserAccountLookup.class);

    private final long _deviceId;

    protected final UserManager _userManager;

    protected final ExtDeviceAPI extDeviceAPI;

    private final AuthenticationOptions _authOptions;

    /**
     * This is null when caching was disabled at construction, and lookupUserAndAccount checks for
     * that.
     */
    private final Map<Pair<String, String>, LookupResult> _lookupCache;

    private final boolean _appLogAuthErrors;

    protected UserAccountLookup(final long deviceId,
            UserManager userManager, ExtDeviceAPI extDevIntAPI,
            AuthenticationOptions authOptions, boolean enableCache,
            boolean appLogAuthErrors) {

        // The collaborators are checked before any field is set, and a null one throws
        // NullPointerException; the device ID is not checked.
        Preconditions.checkNotNull(userManager);
        Preconditions.checkNotNull(extDevIntAPI);
        Preconditions.checkNotNull(authOptions);

        _deviceId = deviceId;
        _userManager = userManager;
        extDeviceAPI = extDevIntAPI;
        _authOptions = authOptions;
        _appLogAuthErrors = appLogAuthErrors;
        if (enableCache) {
            _lookupCache = Collections
                    .synchronizedMap(new HashMap<Pair<String, String>, LookupResult>());
        } else {
            _lookupCache = null;
        }
    }

    /**
     * The method is final, so every caller goes through the cache logic and subclasses only supply
     * doLookupOfUserAndAccount.
     */
    public final LookupResult lookupUserAndAccount(String userId, String accountId,
            boolean forLogin) {
        /*
         * Cache results - but not for login.
         */
        final boolean useCache = _lookupCache != null && !forLogin;
        // The key is the raw userId/accountId pair. Only successful results are cached, and nothing
        // here removes entries. The get and put are not
        // atomic: two concurrent misses both run the lookup, and the last put wins.
        final Pair<String, String> cacheKey = useCache ? Pair.from(userId, accountId) : null;

        if (useCache) {
            LookupResult r = _lookupCache.get(cacheKey);
            if (r != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Got cache hit: {}", r);
                }
                return r;
            }
        }

        final LookupResult r = doLookupOfUserAndAccount(userId, accountId, forLogin);

        if (useCache && r.success) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cached result: {}", r);
            }
            _lookupCache.put(cacheKey, r);
        }

        return r;
    }

    /**
     * Called with no cache check of its own. It must not return null, because the result's success
     * field is read right after the call.
     */
    protected abstract LookupResult doLookupOfUserAndAccount(String userId, String accountId,
            boolean forLogin);

    /**
     * The fields are package-private and are read directly by code in this package, such as
     * result.success in JBACardReaderLookupMode.
     */
    public static class LookupResult {
        final boolean success;

        final String lookupErrorReason;

        final String userName;

        final Long sharedAccountId;

        final boolean accountLookupFailedDefaultedToPersonal;

        private LookupResult(boolean success, String lookupErrorReason, String userName,
                Long sharedAccountId, boolean accountLookupFailedDefaultedToPersonal) {
            this.success = success;
            this.lookupErrorReason = lookupErrorReason;
            this.userName = userName;
            this.sharedAccountId = sharedAccountId;
            this.accountLookupFailedDefaultedToPersonal = accountLookupFailedDefaultedToPersonal;
        }

        /**
         * A null reason is stored as "", and surrounding whitespace is dropped.
         */
        public static LookupResult createErrorResult(String errorReason) {
            return new LookupResult(
                    false, StringUtils.trimToEmpty(errorReason), null, null, false);
        }

        public static LookupResult createSuccessResult(String userName, Long sharedAccountId,
                boolean accountLookupFailedDefaultedToPersonal) {
            return new LookupResult(
                    true, null, userName, sharedAccountId, accountLookupFailedDefaultedToPersonal);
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
     * Same as the two-argument form, but without the whole-value fallback pair.
     */
    protected static Iterable<Pair<String, String>> newFieldSplitter(final String val) {
        return newFieldSplitter(val, false);
    }

    /**
     * Tries each character of FIELD_SPLIT_CHARS in order, and for each one found after the first
     * position, yields the text before and after its last occurrence. For example, "abc.12#34"
     * yields ("abc.12","34") for '#', then ("abc","12#34") for '.', then ("abc.12#34","") if
     * includeNoSplits is set. A separator found only at index 0 is skipped, and a null value
     * yields nothing even with includeNoSplits.
     */
    protected static Iterable<Pair<String, String>> newFieldSplitter(final String val,
            final boolean includeNoSplits) {
        return new Iterable<Pair<String, String>>() {
            @Override
            public Iterator<Pair<String, String>> iterator() {
                // Each iterator() call makes a fresh iterator, so the Iterable can be walked more
                // than once.
                return new Iterator<Pair<String, String>>() {
                    private int _charIndex;

                    private Pair<String, String> _current;

                    @Override
                    public boolean hasNext() {
                        // _current holds one look-ahead pair, so repeated hasNext calls do not
                        // advance the iterator.
                        if (_current == null) {
                            moveNext();
                        }
                        return _current != null;
                    }

                    private void moveNext() {
                        if (val == null) {
                            return;
                        }

                        while (_charIndex < FIELD_SPLIT_CHARS.length()) {
                            final char splitChar = FIELD_SPLIT_CHARS.charAt(_charIndex);
                            final int index = val.lastIndexOf(splitChar);

                            if (index > 0) {
                                _current = Pair.from(val.substring(0, index), val.substring(index + 1));
                                ++_charIndex;
                                return;
                            }
                            ++_charIndex;
                        }

                        // This is reached only once all split characters are used. The extra
                        // increment moves _charIndex past the length, so the whole-value pair is
                        // given only once.
                        if (includeNoSplits && _charIndex == FIELD_SPLIT_CHARS.length()) {
                            _current = Pair.from(val, "");
                            ++_charIndex;
                        }
                    }

                    @Override
                    public Pair<String, String> next() {
                        if (_current == null) {
                            moveNext();
                        }

                        if (_current == null) {
                            throw new NoSuchElementException();
                        }

                        final Pair<String, String> r = _current;
                        _current = null;
                        return r;
                    }

                    // Removal is ignored rather than rejected.
                    @Override
                    public void remove() {
                    }
                };
            }
        };
    }


    /**
     * The order of these characters sets the order of the pairs the splitter yields.
     */
    protected static final String FIELD_SPLIT_CHARS = "#*.";

    /**
     * Matches any one of the same three characters, as a regular expression character class.
     */
    protected static final String FIELD_SPLIT_REGEX = "[" + "#\\*\\." + "]";
}
